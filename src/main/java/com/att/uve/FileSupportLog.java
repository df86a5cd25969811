package com.att.uve;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * LogSink that writes encrypted log messages to UVClog.txt in a log folder.
 * 
 * 
 */
final class FileSupportLog implements LogSink {

    /**
     * Stream for saving data
     * 
     */
    OutputStream outputStream = null;
    /**
     * Date reused for time stamping messages
     * 
     */
    private Date lastDate = null;
    /**
     * Format for displaying dates
     * 
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * The folder for this log
     * 
     */
    private File logFolder;
    /**
     * the maximum size of this log
     * 
     */
    private long maxSize = 775500;
    /**
     * The number of bytes written to the log
     * 
     */
    public long bytesWritten = 0;
    /**
     * Thread which writes the encrypted log
     * 
     */
    private MessageSenderThread writerThread;
    /**
     * The current segment for this log
     * 
     */
    SessionCipherStream segment;
    /**
     * Messages waiting to be written by the MessageSenderThread
     * 
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    /**
     * If these log files are in the process of being truncated
     * 
     */
    private boolean truncating = false;

    /**
     * Creates a FileSupportLog in the log folder specified
     * 
     */
    public FileSupportLog(File logLoc) {
        if (logLoc == null) {
            throw new IllegalArgumentException("logLocation is null");
        }

        this.logFolder = logLoc;
        lastDate = new Date();
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SS zzz", Locale.getDefault());
        openOutput();

        truncateIfFull();

        openSegment(false);
        if (writerThread == null) {
            writerThread = new MessageSenderThread();
            writerThread.start();
        }
    }

    /**
     * Read an entire file into memory
     * 
     * @param file
     *            file to read
     * @return a byte array with the file contents
     * @throws IOException
     *             on any error
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file); // Enforce a max here.
            long longSize = file.length();
            if (longSize > Integer.MAX_VALUE) {
                file.delete();
                return readFile(file);
            }
            int size = (int) longSize;
            final byte[] buffer = new byte[size];
            int length = buffer.length;
            int offset = 0;
            while (offset < length) {
                int ct = in.read(buffer, offset, length - offset);
                if (ct < 0) {
                    break;
                }
                offset += ct;
            }
            if (offset < length) {
                throw new IOException("Could not completely read file " + file.getName());
            }
            return buffer;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Resolves a file name inside the log folder.
     * 
     * @param name
     *            name of the file
     * @return the {@link File} inside the log folder
     */
    private File resolveFile(String name) {
        return new File(logFolder.getPath() + "/" + name);
    }

    @Override
    public final long size() {
        long size = 0;
        final File file = resolveFile("UVClog.txt");
        if (file != null && file.exists()) {
            size = file.length();
        }
        return size;
    }

    /**
     * Queues a request to write a string. Prepend a time stamp to it
     * 
     * @param message
     *            the message to write
     */
    @Override
    public final void write(String message) {
        lastDate.setTime(System.currentTimeMillis());
        String dateString = dateFormat.format(lastDate);
        String m = dateString + ": " + message + "\n";
        try {
            queue.put(m);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * Will delete older entries if the written size exceeds maxSize. Looks for the data markers in the log, once both are found,
     * it truncates what is between them.
     * 
     */
    private void truncateIfFull() {
        if (bytesWritten > maxSize) {
            if (!truncating) {
                truncating = true;
            } else {
                return;
            }
            int firstMarker = 0;
            int secondMarker = 0;
            int starCountRun = 0;
            try {
                File file = resolveFile("UVClog.txt");
                byte[] data = readFile(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int x = 0; x < data.length; x++) {
                    if (data[x] == (byte) 0x2a) {
                        starCountRun++;
                    } else if (data[x] != (byte) 0x0A) {
                        starCountRun = 0;
                    }
                    if (data[x] == (byte) 0x0A && starCountRun == (SessionCipherStream.separator.length - 1)) {
                        if (firstMarker == 0) {
                            firstMarker = x + 1;
                            starCountRun = 0;
                        } else {
                            secondMarker = x + 1;
                            break;
                        }
                    }
                }
                out.write(data, 0, firstMarker);
                if (secondMarker != 0) {
                    out.write(data, secondMarker, data.length - secondMarker);
                }

                if (outputStream != null) {
                    outputStream.close();
                }
                outputStream = null;
                System.gc();
                File oldFile = resolveFile("UVClog_o.txt");
                file = resolveFile("UVClog.txt");
                oldFile.delete();
                file.renameTo(oldFile);
                file = resolveFile("UVClog.txt");
                openOutput();
                outputStream.write(out.toByteArray());
                outputStream.flush();
                outputStream.close();
                openOutput();

                final int end = secondMarker;
                Thread truncateThread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        UveLog.logDebug("FileSupportLog", "Log Truncated");
                        if (end == 0) {
                            UveLog.logDebug("FileSupportLog", "Unable to find segment, cleaning file");
                        }
                    }

                });
                truncateThread.start();
            } catch (IOException e) {
                Log.e("FileSupportLog", e.getMessage() + e.getStackTrace());
            }
            truncating = false;
        }
    }

    /**
     * Used for the initial creation of the stream, and when the old stream is corrupted. Opens the log file for appending and
     * updates the number of bytes written from its length.
     * 
     */
    private void openOutput() {
        OutputStream out;
        try {
            out = new FileOutputStream(this.resolveFile("UVClog.txt"), true);
            bytesWritten = this.resolveFile("UVClog.txt").length();
        } catch (FileNotFoundException e) {
            Log.e("FileSupportLog", e.getMessage());
            return;
        }

        outputStream = out;
    }

    /**
     * Creates a new segment, used when a session has been corrupted and needs to be re-crypted
     * 
     * @param newSegment
     *            set to false to continue current stream
     */
    private void openSegment(boolean newSegment) {

        DataInputStream stream;
        try {
            stream = new DataInputStream(new FileInputStream(resolveFile("UVClog.txt")));
        } catch (FileNotFoundException e) {
            Log.e("FileSupportLog", e.getMessage());
            return;
        }
        try (stream) {
            if (newSegment || bytesWritten <= 0) {
                segment = new SessionCipherStream();
                outputStream.write(segment.finish());
                outputStream.write(segment.rekey());
            } else {
                segment = new SessionCipherStream(stream);
                outputStream.write(segment.rekey());
            }

            outputStream.flush();
        } catch (Exception e) {
            File file = resolveFile("UVClog.txt");
            file.delete();
            openOutput();
            openSegment(true);
            flush();
        }
    }

    @Override
    public final byte[] readBytes() throws IOException {
        InputStream inputStream = null;
        File file = resolveFile("UVClog.txt");
        byte[] retArr = new byte[(int) file.length()];

        // read logfile in from disk
        try {
            inputStream = new FileInputStream(this.resolveFile("UVClog.txt"));
            new DataInputStream(inputStream).readFully(retArr);
        } catch (FileNotFoundException e) {
            Log.e("FileSupportLog", e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // summary metadata
        if (retArr.length <= 0) {
            UveLog.logError("FileSupportLog", "GetLogContents failed, log is empty, currently refreshing log?");
            retArr = "Unable to pull uve Logs at this time".getBytes("UTF-8");
        } else {
            UveLog.logDebug("FileSupportLog", "Length of logfile is " + retArr.length);
        }

        return retArr;
    }

    @Override
    public final InputStream openStream() throws IOException {
        InputStream returnIn = null;
        try {
            returnIn = new FileInputStream(this.resolveFile("UVClog.txt"));
        } catch (FileNotFoundException e) {
            Log.e("FileSupportLog", e.getMessage());
        }
        return returnIn;
    }

    @Override
    public final synchronized void flush() {
        try {
            outputStream.write(segment.rekey());
        } catch (Exception e) {
            write(e.getMessage());
        }
    }

    /**
     * Thread which is created to write log messages. Each instance has its own.
     * 
     */
    final class MessageSenderThread extends Thread {
        /**
         * The log to write to.
         * 
         */
        private FileSupportLog owner = FileSupportLog.this;
        /**
         * If the last write failed. A write that fails after it is dropped, not recovered, so a stream that stays broken
         * does not requeue messages without end.
         * 
         */
        private boolean writeFailed = false;

        public MessageSenderThread() {
            super();
            this.setName("MessageSender");
            this.setDaemon(true);
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public final void run() {
            for (;;) {
                if (isInterrupted()) {
                    break;
                }

                try {
                    String message = owner.queue.take();
                    owner.truncateIfFull();
                    if (message == null || message.length() == 0) {
                        continue;
                    }
                    owner.bytesWritten += message.length();

                    // if the write fails after one that worked, rekey the segment and requeue an error note with the message
                    try {
                        synchronized (owner) {
                            outputStream.write(segment.encryptMessage(message));
                        }
                        writeFailed = false;
                    } catch (Exception failure) {
                        if (writeFailed) {
                            continue;
                        }
                        writeFailed = true;
                        flush();

                        Thread recover = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                owner.write("\n--------------\n");
                                if (failure != null && failure.getMessage() != null) {
                                    owner.write(failure.getMessage() + failure.getStackTrace() + " Message: " + message + "\n");
                                } else if (failure != null) {
                                    owner.write(failure.toString() + " Message: " + message + "\n");
                                }
                                owner.write("\n--------------\n");

                                owner.write(message);

                            }
                        });
                        recover.start();
                    }
                } catch (Exception e) {
                    Log.e("FileSupportLog", e.getMessage() + e.getStackTrace());
                }
            }
        }
    }
}
