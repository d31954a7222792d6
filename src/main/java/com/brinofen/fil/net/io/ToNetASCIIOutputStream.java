/*
 * Output filter that turns bare LF into CR LF and passes CR and existing CR LF pairs unchanged.
 * __lastWasCR holds the pairing state between writes.
 */
package com.brinofen.fil.net.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ToNetASCIIOutputStream extends FilterOutputStream
{
    private boolean __lastWasCR = false;

    public ToNetASCIIOutputStream(OutputStream output)
    {
        super(output);
    }

    public synchronized void write(int ch) throws IOException
    {
        switch (ch) {
        case '\r':
            __lastWasCR = true;
            out.write('\r');
            return;

        case '\n':
            if (!__lastWasCR) {
                out.write('\r');
            }
            break;
        }

        __lastWasCR = false;
        out.write(ch);
    }


    public synchronized void write(byte[] buffer) throws IOException
    {
        write(buffer, 0, buffer.length);
    }


    public synchronized void write(byte[] buffer, int offset, int length)
    throws IOException
    {
        // Each byte goes through write(int), so a CR ending one buffer and an LF starting the next
        // still yield a single CR LF.
        while (length-- > 0) {
            write(buffer[offset++]);
        }
    }
}
