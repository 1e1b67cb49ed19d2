package com.galvitra.app.network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File output stream that tells its listener, after each block written, how many bytes have been
 * written so far in total.
 */
public class OutputStreamProgress extends FileOutputStream {

    public interface WriteListener {
        void onRegisterWrite(long bytesWritten);
    }

    private final WriteListener listener;
    private long bytesWritten = 0;

    public OutputStreamProgress(File file, WriteListener listener) throws FileNotFoundException {
        super(file);
        this.listener = listener;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        bytesWritten += len;
        listener.onRegisterWrite(bytesWritten);
    }
}
