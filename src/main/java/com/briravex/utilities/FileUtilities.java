/*
 * Copies bytes between streams, files and packaged app assets, reads and writes whole text files,
 * and computes an MD5 hex digest of a file. Each file and asset copy opens its streams and passes
 * them to the stream copy, which moves data through a 16 KB buffer until read reports no more
 * bytes. Exceptions raised inside the methods' try blocks are caught, logged through LogUtilities
 * and reported as a false or null return, so callers must check the result.
 */
package com.briravex.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class FileUtilities {
    
    /**
     * Used only by the stream copy; calculateMD5 reads with its own 8192-byte buffer.
     */
    private static final int BUFFER_SIZE = 16384;
    
    /**
     * Neither stream is opened or closed here, so the caller owns both. It returns false if a read
     * or write throws, and some bytes may already have been written by then.
     */
    public static boolean copy(InputStream source_stream, OutputStream destination_stream) {
        boolean correct = true;
        try {
            byte[] buffer = new byte [BUFFER_SIZE];
            int length;
            
            while ((length = source_stream.read(buffer)) > 0){
                destination_stream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            correct = false;
        }
        return correct;
    }
    
    public static boolean copy(File source_file, File destination_file) {
        boolean correct = false;
        InputStream source_stream = null;
        OutputStream destination_stream = null;
        
        try {
            source_stream = new FileInputStream(source_file);
            destination_stream = new FileOutputStream(destination_file);
            correct = copy(source_stream, destination_stream);
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            correct = false;
        } finally {
            try {
                if (source_stream != null) source_stream.close();
                if (destination_stream != null) {
                    destination_stream.flush();
                    destination_stream.close();
                }
            } catch (Exception e) {
                LogUtilities.show(FileUtilities.class, e);
                correct = false;
            }
        }
        return correct;
    }

    /**
     * It returns false and touches nothing when the source is missing. Otherwise any existing
     * destination file is deleted first, and the copy then writes a new file at that path.
     */
    public static boolean copy(File source_file, String destination_pathname) {
        boolean correct;
        if (source_file.exists()) {
            File destination_file = new File(destination_pathname);
            if (destination_file.exists()) destination_file.delete();
            correct = copy(source_file, destination_file);
        } else correct = false;
        return correct;
    }

    public static boolean copy(String source_pathname, String destination_pathname) {
        return copy(new File(source_pathname), destination_pathname);
    }

    /**
     * This uses the same open, copy and close pattern as the file copy, but the source is opened
     * by name from the application's packaged assets through the Context.
     */
    public static boolean copyAsset(Context context, String asset_source, String destination_pathname) {
        boolean correct = false;
        InputStream source_stream = null;
        FileOutputStream destination_stream = null;
        
        try {
            source_stream = context.getAssets().open(asset_source);
            destination_stream = new FileOutputStream(destination_pathname);
            correct = copy(source_stream, destination_stream);
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            correct = false;
        } finally {
            try {
                if (source_stream != null) source_stream.close();
                if (destination_stream != null) {
                    destination_stream.flush();
                    destination_stream.close();
                }
            } catch (Exception e) {
                LogUtilities.show(FileUtilities.class, e);
                correct = false;
            }
        }
        return correct;
    }
    
    /**
     * Every line ending is normalised to "\n", and a "\n" follows the last line even when the file
     * had none, so "a\r\nb" becomes "a\nb\n". An empty file gives "", and a file that cannot be
     * opened gives null.
     */
    public static String readFromTextFile(String pathname) {
        String contents;
        StringBuilder string_builder;
        BufferedReader buffered_reader;
        
        try {
            buffered_reader = new BufferedReader(new FileReader(pathname));
            string_builder = new StringBuilder();
            try {
                String buffered_string;
                while ((buffered_string = buffered_reader.readLine()) != null) {
                    string_builder.append(buffered_string).append("\n");
                }
            } catch (Exception e) {
                // A read error here is logged but not rethrown, so the lines read before it are
                // still returned.
                LogUtilities.show(FileUtilities.class, e);
            } finally {
                buffered_reader.close();
            }
            contents = string_builder.toString();
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            contents = null;
        }
        return contents;
    }
    
    /**
     * The items are written joined by separator, with none after the last, so ["a","b"] with ","
     * gives "a,b". With append true the text goes after the existing contents, otherwise the file
     * is replaced. A null list writes nothing.
     */
    public static boolean writeToTextFile(String pathname, List<String> contents, String separator, boolean append) {
        boolean correct;
        try {
            FileWriter writer;
            File file = new File(pathname);
            File file_parent = file.getParentFile();
            // Missing parent directories are created so that the FileWriter below can create the
            // file.
            if (!file_parent.exists()) file_parent.mkdirs();
            writer = new FileWriter(file, append);
            try {
                String cad = "";
                if (contents != null) {
                    for (String line : contents) {
                        // cad is empty for the first item and the separator afterwards, which puts
                        // the separator only between items.
                        writer.append(cad + line);
                        cad = separator;
                    }
                }
                correct = true;
            } catch (Exception e) {
                LogUtilities.show(FileUtilities.class, e);
                correct = false;
            } finally {
                // These run even after a write error, and if they throw, the outer catch sets the
                // result to false.
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
            correct = false;
        }
        return correct;
    }
    
    /**
     * It returns the 32-character lowercase hex MD5 of the file's bytes, or null if the file
     * cannot be read.
     */
    public static String calculateMD5(String pathname) {
        String md5sum = null;
        InputStream stream = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            try {
                stream = new FileInputStream(pathname);
                while ((len = stream.read(buffer)) > 0) {
                    digester.update(buffer, 0, len);
                }
                // Sign 1 makes the digest a positive number, but toString(16) drops leading zeros,
                // so a digest whose first byte is 0x0a yields only 31 characters.
                md5sum = new BigInteger(1, digester.digest()).toString(16);
                // This left-pads with spaces to 32 characters and then turns the spaces into
                // zeros, restoring the leading "0" in the example above.
                md5sum = String.format("%32s", md5sum).replace(' ', '0');
            } catch (Exception e) {
                LogUtilities.show(FileUtilities.class, e);
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ex) {
                    LogUtilities.show(FileUtilities.class, ex);
                }
            }
        } catch (Exception e) {
            LogUtilities.show(FileUtilities.class, e);
        }
        return md5sum;
    }

}
