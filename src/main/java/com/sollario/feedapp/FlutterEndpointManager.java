/*
 * Overrides the reader SDK's config endpoint so a publication's config URL comes from the string
 * resource urls_endPoints_configPublication, with the edition's publication id filled in.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.net.Uri;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

class FlutterEndpointManager extends PSEndpointManager {

    @Override
    public Uri getConfigEndpoint(ReaderEdition edition) {
        if (edition != null) {
            Context context = ReaderManager.getInstance().getApplicationContext();
            String endpoint = context.getString(R.string.urls_endPoints_configPublication);
            // Every "{PUBGUID}" is replaced: "config/{PUBGUID}" with id "abc" gives "config/abc".
            // A null edition falls back to the parent's endpoint.
            endpoint = endpoint.replace("{PUBGUID}", edition.getPublicationId());
            return Uri.parse(endpoint);
        } else {
            return super.getConfigEndpoint(edition);
        }
    }

}
