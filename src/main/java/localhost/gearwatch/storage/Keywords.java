package localhost.gearwatch.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keywords are kept one per line in a private app file.
 */
public class Keywords {

    private final static String FILENAME = "gearlist";

    /**
     * Reports the error in a dialog, so ctx must be able to show one.
     */
    private static void Fail(Context ctx, String op, Exception e) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        dialogBuilder.setTitle("Unable to " + op + " keywords, data may be lost")
                .setMessage(e.getMessage())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * A missing file gives an empty list, not an error.
     */
    public static List<String> Load(Context ctx) {
        List<String> list = new ArrayList<String>();
        FileInputStream fileInputStream;
        try {
            fileInputStream = ctx.openFileInput(FILENAME);
        } catch (FileNotFoundException e) {
            return list;
        }
        try {
            byte[] buffer = new byte[1024];

            for (int offset = 0; ; ) {
                // The read appends after the carried partial line and always leaves one byte of
                // the buffer unused. For example, with a 100-byte carry in 1024 bytes, up to 923
                // bytes are read.
                // A carried line that fills the buffer doubles it, so the read never asks for
                // zero bytes.
                if (offset == buffer.length - 1) buffer = Arrays.copyOf(buffer, buffer.length * 2);
                int len = fileInputStream.read(buffer, offset, buffer.length - offset - 1);
                if (len < 0)
                    break; // End of file

                // Process input ended with offset
                offset += len;

                // Only bytes up to the last newline are decoded, so a character split by the
                // read stays whole in the remainder.
                int end = offset;
                while (end > 0 && buffer[end - 1] != '\n') end--;
                String str = new String(buffer, 0, end);
                // A limit of -1 keeps the trailing empty piece. All pieces but the last are
                // complete lines, and the last is empty.
                String[] lines = str.split("\n", -1);
                for (int i = 0; i < lines.length - 1; i++)
                    list.add(lines[i]);

                // Move last line at beginning of buffer
                offset -= end;
                // Moves the remainder's bytes to the start of the buffer, and offset becomes its
                // byte length.
                System.arraycopy(buffer, end, buffer, 0, offset);
            }
            fileInputStream.close();
        } catch (IOException e) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
            Fail(ctx, "load", e);
        }
        return list;
    }

    /**
     * Writes to a .tmp file first and then renames it over the real file. Save ends every entry
     * with a newline, so an entry that contains a newline loads back as several lines.
     */
    public static void Save(Context ctx, List<String> list) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = ctx.openFileOutput(FILENAME + ".tmp", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Fail(ctx, "save", e);
            return;
        }
        try {
            String dir = ctx.getFilesDir() + "/";
            for (String str : list) {
                fileOutputStream.write(str.getBytes());
                fileOutputStream.write("\n".getBytes());
            }
            fileOutputStream.close();
            File tmpFname = new File(dir + FILENAME + ".tmp");
            File fname = new File(dir + FILENAME);
            // The old file is removed before the rename. If the rename fails, the list survives
            // only in the .tmp file.
            fname.delete();
            if (!tmpFname.renameTo(fname))
                throw new IOException("Unable to rename temporary keyword file");
        } catch (IOException e) {
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            Fail(ctx, "save", e);
        }
    }

}
