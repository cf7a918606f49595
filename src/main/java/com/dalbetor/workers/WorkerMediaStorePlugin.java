package com.dalbetor.workers;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps media from the web side in private files: "<id>" holds the bytes and "<id>.type" its MIME
 * type. WorkerMediaWebViewClient serves them at getLocalUrl() + PATH + id.
 */
@CapacitorPlugin(name = "WorkerMediaStore")
public final class WorkerMediaStorePlugin extends Plugin {
    static final String FOLDER = "worker_media";
    static final String PATH = "/_worker_media/";
    // Lowercase version-4 UUIDs, as UUID.randomUUID() makes them.
    static final String ID = "^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$";

    /** The stored media file for id, or null when id is malformed or nothing is stored. */
    static File file(Context context, String id) {
        if (id == null || !id.matches(ID)) return null;
        File media = new File(new File(context.getFilesDir(), FOLDER), id);
        return media.isFile() ? media : null;
    }

    static String mimeType(File media) throws IOException {
        File type = typeFile(media);
        byte[] bytes = new byte[(int) type.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(type))) {
            in.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static File typeFile(File media) {
        return new File(media.getPath() + ".type");
    }

    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("data"), mimeType = call.getString("mimeType");
        byte[] bytes;
        try {
            // android.util.Base64 skips characters outside its alphabet, so the format is checked
            // first.
            if (data == null || data.length() % 4 != 0 || !data.matches("[A-Za-z0-9+/]*={0,2}")
                || mimeType == null || !mimeType.contains("/")) throw new IllegalArgumentException();
            bytes = Base64.decode(data, Base64.DEFAULT);
            if (bytes.length == 0) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            call.reject("Archivo no válido.", "MEDIA_INVALID");
            return;
        }
        String id = UUID.randomUUID().toString();
        File folder = new File(getContext().getFilesDir(), FOLDER);
        File media = new File(folder, id), type = typeFile(media);
        try {
            folder.mkdirs();
            // The type goes first, so a media file that can be found always has one.
            try (FileOutputStream out = new FileOutputStream(type)) {
                out.write(mimeType.getBytes(StandardCharsets.UTF_8));
            }
            try (FileOutputStream out = new FileOutputStream(media)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            media.delete();
            type.delete();
            call.reject("No se ha podido guardar el archivo.", "MEDIA_STORAGE_FAILED");
            return;
        }
        JSObject result = new JSObject();
        result.put("id", id);
        result.put("url", getBridge().getLocalUrl() + PATH + id);
        call.resolve(result);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String id = call.getString("id");
        if (id == null || !id.matches(ID)) {
            call.reject("Archivo no válido.", "MEDIA_INVALID");
            return;
        }
        File media = file(getContext(), id);
        if (media == null) {
            call.reject("No se ha encontrado el archivo.", "MEDIA_NOT_FOUND");
            return;
        }
        // The type is deleted only once the media file is gone, so media is never left without it.
        if (!media.delete() || !typeFile(media).delete()) {
            call.reject("No se ha podido borrar el archivo.", "MEDIA_STORAGE_FAILED");
            return;
        }
        call.resolve();
    }
}
