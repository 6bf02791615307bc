/*
 * Stores and loads files in the app's private internal storage through the Context file API, and
 * deletes arbitrary File trees recursively. Text goes through UTF-8 buffered readers and writers
 * that share one buffer size. Bitmaps are written as JPEG inside an object-stream wrapper and read
 * back through the same kind of wrapper. Checked I/O failures are caught inside each method, so
 * callers see no exception.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;

public class FileHelper {
	public static final String CURRENT_GAME_KEY = "currentGame";


    public static final String UTF8_ENCODING = "utf8";
    public static final String CHAT_MESSAGES_KEY = "chatMessagesObj";
    public static final String GAME_LIST_KEY = "gameList";
	
	public static final int BUFFER_SIZE = 8 * 1024;
    
    public static void deleteStoredFile(Context context, String fileName){
    	context.deleteFile(fileName);
    }
    
    /**
     * Overwrites the private file at path. Any exception, including one from a null bitmap, is
     * printed and swallowed.
     */
    public static void saveBitmap(Context context, String path, Bitmap bmp){
    	try {
			FileOutputStream stream = context.openFileOutput(path, Context.MODE_PRIVATE);
			ObjectOutputStream objStream = new ObjectOutputStream(stream);
			// Quality 100 is the JPEG maximum, but JPEG still drops any alpha channel.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, objStream);
			objStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * When append is true, MODE_APPEND adds content to the end of the file; when false,
     * MODE_PRIVATE truncates an existing file.
     */
    public static void writeTextFile(Context context, String path, String content, boolean append) {
		FileOutputStream foutstream;
		try {
			if(append)
				foutstream = context.openFileOutput(path, Context.MODE_APPEND);
			else
				foutstream = context.openFileOutput(path, Context.MODE_PRIVATE);

			// "utf8" is a charset alias Java accepts for UTF-8. Closing the writer flushes the 8
			// KiB buffer and closes the file stream.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(foutstream,UTF8_ENCODING), BUFFER_SIZE);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static void deleteRecursively(File x) {
        if( x.isDirectory() ) {
            for( File y : x.listFiles() ) {
                deleteRecursively( y );
            }
        }
        // This runs after the children are deleted because File.delete fails on a non-empty
        // directory; its false result is ignored.
        x.delete();
    }
    
    /**
     * Reads through an ObjectInputStream, which consumes the stream header that saveBitmap's
     * ObjectOutputStream writes, then decodes the rest. The result argument comes back unchanged
     * if the file is missing.
     */
    private static Bitmap loadBitmap(Context context, String path, Bitmap result){
        ObjectInputStream objectInputStream = null;

        FileInputStream fIn;

        try {
            fIn = context.openFileInput(path);
            try {
                objectInputStream = new ObjectInputStream(fIn);
            } catch (StreamCorruptedException e) {
               e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = BitmapFactory.decodeStream(objectInputStream);

            try {
                if (objectInputStream != null)
                    objectInputStream.close();
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Traced examples: "a\nb" gives "a\nb\n"; a lone "a" gives "a" with no newline; an empty first
     * line followed by "b" gives "b\n". A missing file yields "", and a read error yields what was
     * read so far.
     */
    public static String readTextFile(Context context, String path) {
		StringBuilder readBuffer = new StringBuilder();
		BufferedReader reader;
		String line;
		
		try {
			FileInputStream foutstream = context.openFileInput(path);
			reader = new BufferedReader(new InputStreamReader(foutstream, UTF8_ENCODING), BUFFER_SIZE);

			String firstLine = reader.readLine();
			if (firstLine != null)
				readBuffer.append(firstLine);

			while (((line = reader.readLine()) != null)) {
				// a non-empty first line gets its line break only once a second line follows
				if(firstLine != null && firstLine.length() > 0){
					readBuffer.append('\n');
					firstLine = null;
				}
				readBuffer.append(line);
				readBuffer.append('\n');
			}
			reader.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return readBuffer.toString();
	}
}
