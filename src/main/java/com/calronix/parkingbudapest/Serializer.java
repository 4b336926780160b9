/*
 * Converts a Java-serializable object to a Base64 string for storage in preferences and back, as
 * MainActivity does with its plate list. serialize returns null on any failure; deserialize
 * returns null when the decoded bytes cannot be read back as an object.
 */
package com.calronix.parkingbudapest;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

class Serializer {

    static String serialize(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            ObjectOutput objectOutput = new ObjectOutputStream(out);
            objectOutput.writeObject(obj);
            objectOutput.close();

            // Base64.DEFAULT inserts line breaks, which the matching decode accepts, so stored
            // strings round-trip.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    static Object deserialize(String compact) {
        // Decoding runs outside the try, so malformed Base64 throws IllegalArgumentException to
        // the caller instead of returning null.
        byte[] raw = Base64.decode(compact, Base64.DEFAULT);

        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(raw));

            Object o = ois.readObject();

            ois.close();

            return o;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
