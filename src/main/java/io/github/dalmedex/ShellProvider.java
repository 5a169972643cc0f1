/*
 * Gives a privileged process the two steps it needs to attach through ContentProvider.call:
 * prepare returns a fresh nonce, and attach passes over the server binder together with that
 * nonce. Every other provider operation is refused.
 */
package io.github.dalmedex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class ShellProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Providers are created when the app process starts, so ShellAccess is set up without
        // waiting for any activity.
        ShellAccess.initialize(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Checks the calling uid before any method is looked at, so other callers get
        // SecurityException even for unknown names.
        if (!ShellProtocol.privileged(Binder.getCallingUid()))
            throw new SecurityException("Shell only");
        if ("prepare".equals(method)) {
            Bundle result = new Bundle();
            // Replaces any earlier pending nonce, so only this one can attach.
            result.putString("nonce", ShellAccess.prepareNonce());
            return result;
        }
        if ("attach".equals(method) && extras != null) {
            // Always returns an empty Bundle; whether the attach succeeded is not reported back.
            ShellAccess.accept(extras.getBinder("server"), extras.getString("nonce"));
            return new Bundle();
        }
        // Also reached for attach without extras.
        throw new IllegalArgumentException("Unknown operation");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String order) {
        // The provider serves no data; query, insert, delete and update always throw, and getType
        // returns null.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
