/*
 * Builds remotekey commands for a set-top box button press, either from a single character or from
 * a RemoteKey, where backspace becomes two commands.
 */
package com.att.uve;

/**
 This is the Object that defines a single remote button press on the set top box.
 @seeAlso      uveBaseCommand
 */
public final class uveRemoteButtonCommand extends uveBaseCommand {
    private RemoteKey remoteKey;

    public uveRemoteButtonCommand(char key) {
        metricName = Metrics.Metric.remote;
        UveLog.logDebug("uveRemoteButtonCommand", "Creating RemoteButtonCommand with key: " + key);
        commands.add(new CommandArgs("remotekey", "key=" + key));
    }

    public uveRemoteButtonCommand(RemoteKey key) {
        metricName = Metrics.Metric.remote;
        UveLog.logDebug("uveRemoteButtonCommand", "Creating RemoteButtonCommand with key: " + key.toString());
        // Backspace sends a clear key followed by a second remotekey command whose key is the
        // escaped value %08.
        if (key == RemoteKey.backspace) {
            commands.add(new CommandArgs("remotekey", "key=" + RemoteKey.clear));
            commands.add(new CommandArgs("remotekey", "key=%08"));
        } else {
            commands.add(new CommandArgs("remotekey", "key=" + key.toString()));
        }
        remoteKey = key;
    }

    protected uveRemoteButtonCommand(uveRemoteButtonCommand copy) {
        super(copy);
        remoteKey = copy.remoteKey;
    }

    @Override
    protected final String getString() {
        StringBuffer sb = new StringBuffer(super.getString());
        sb.append(" key=");
        // The char constructor never sets remoteKey, so for such a command this appends "null" and
        // getKey returns null.
        sb.append(remoteKey);

        return sb.toString();
    }

    public final RemoteKey getKey() {
        return remoteKey;
    }
}
