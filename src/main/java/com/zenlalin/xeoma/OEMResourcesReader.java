/*
 * Loads the whole "resource.oem" asset into a byte array. It returns null if the asset cannot be
 * opened or a read fails, and an empty array for an empty asset. Close failures are only logged
 * and do not change the result.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class OEMResourcesReader {
    private static final String LOG_TAG = "OEMResourcesReader";
    private static final String OEM_RESOURCES_FILE_NAME = "resource.oem";
    private static final int READ_BUFFER_SIZE = 1024;

    private AssetManager assetManager;
    /**
     * The chunk buffer is allocated once and reused by every call on this instance.
     */
    private byte[] buffer;

    OEMResourcesReader(Context context) {
        assetManager = context.getAssets();
        buffer = new byte[READ_BUFFER_SIZE];
    }

    byte[] getSerializedOEMResources() {
        byte[] resources = null;

        boolean success = true;
        boolean initialized = true;

        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(OEM_RESOURCES_FILE_NAME);
            byteArrayOutputStream = new ByteArrayOutputStream();

        } catch (IOException e) {
            initialized = false;

            Log.w(LOG_TAG, "Cannot create streams: " + e.getLocalizedMessage());
        }

        if (initialized) {
            // Copies in chunks of up to 1024 bytes until read returns -1; e.g. a 2500-byte asset
            // is copied as 1024, 1024 and 452 bytes.
            while (success) {
                try {
                    int read = inputStream.read(buffer);
                    if (read >= 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        break;
                    }

                } catch (IOException e) {
                    // Ends the loop, and the partial data is dropped because resources stays null.
                    success = false;

                    Log.w(LOG_TAG, "Error on reading/writing operations: " + e.getLocalizedMessage());
                }
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error closing input stream: " + e.getLocalizedMessage());
            }

            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error closing output stream: " + e.getLocalizedMessage());
            }

            if (success) {
                resources = byteArrayOutputStream.toByteArray();
            }
        }

        return resources;
    }
}
