package com.att.uve;

/**
 uvePanel is the object that defines a container gadget in Convergence.

 The uvePanel is probably the most common container object you will create and use.

 @seeAlso      uveGadget
 */
public class uvePanel extends uveGadget {
    private uveFlowType flow = null;
    private boolean clipChildControls = false;
    private boolean delayLoadChildren = false;

    // Since those next three are optional, lets only translate them if they were set
    private boolean flowSpecified = false;
    private boolean clipChildControlsSpecified = false;
    private boolean delayLoadChildrenSpecified = false;

    public uvePanel() {
        super("Panel");
    }

    public uvePanel(String name) {
        super("Panel", name);
    }

    /**
     * Passing a flow here marks flow as specified, so even a null flowType is handed to
     * translateFlow.
     */
    public uvePanel(String name, uveFlowType flowType) {
        super("Panel", name);
        this.flowSpecified = true;
        flow = flowType;
    }

    public void setDatasource(String value) {
        // Safe to ignore this request
    }

    @Override
    public void setDatapath(String value) {
        // Safe to ignore this request
    }

    public uveFlowType getFlow() {
        return flow;
    }

    public void setFlow(uveFlowType value) {
        this.flowSpecified = true;
        flow = value;
    }

    public boolean getClipChildControls() {
        return clipChildControls;
    }

    public void setClipChildControls(boolean value) {
        this.clipChildControlsSpecified = true;
        clipChildControls = value;
    }

    public boolean getDelayLoadChildren() {
        return delayLoadChildren;
    }

    public void setDelayLoadChildren(boolean value) {
        this.delayLoadChildrenSpecified = true;
        delayLoadChildren = value;
    }

    @Override
    public void addGadget(uveGadget gadget) {
        super.addGadget(gadget);
    }

    @Override
    public void removeGadget(String gadgetName) {
        super.removeGadget(gadgetName);
    }

    @Override
    public void addAction(uveAction action) {
        super.addAction(action);
    }

    /**
     * Each attribute is translated only if its setter (or the flow constructor) ran. Explicitly
     * setting false still emits the attribute, while never setting it emits nothing.
     */
    @Override
    void prepareNode() {
        // translate out whatever section elements were set
        if (flowSpecified)
            translateFlow(this.flow);
        if (clipChildControlsSpecified)
            translateClipChildControls(this.clipChildControls);
        if (delayLoadChildrenSpecified)
            translateDelayLoadChildren(this.delayLoadChildren);

        // The base preparation runs after the panel attributes are translated.
        super.prepareNode();
    }
}
