package com.valnero.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the game's data path and the install's UUID, stored in a file there.
 */
public class HFdogsLib {
    private static final String UUID_FILE = "uuid";
    private static String dataPath = null;

    public static void initUnityDataPath(Activity activity, String path) {
        dataPath = path;
    }

    /**
     * Made on the first call and read back from the file afterwards. Before the game hands in its
     * data path, the app's files folder is used.
     */
    public static String getUUID(Context context) {
        File file = new File(dataPath != null ? new File(dataPath) : context.getFilesDir(), UUID_FILE);
        try {
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String uuid = reader.readLine();
                reader.close();
                if (uuid != null && !uuid.isEmpty()) {
                    return uuid;
                }
            }
        } catch (IOException e) {
            Log.w("HfDogs Game", "getUUID read " + file + ": " + e);
        }

        String uuid = UUID.randomUUID().toString();
        try {
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file);
            writer.write(uuid);
            writer.close();
        } catch (IOException e) {
            Log.w("HfDogs Game", "getUUID write " + file + ": " + e);
        }
        return uuid;
    }
}
