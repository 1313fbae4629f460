// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): fetches a publication's
// config, its editions and an edition's pages over HTTP (sending the API key), on the calling thread.
package com.sollario.reader_sdk.component.content;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

public class PSContentManager implements IContentManager {

    /** Name of an edition's JSON in its folder. */
    public static final String EDITION_FILE = "edition.json";

    private final ReaderManager mManager;
    private final Gson mGson = new Gson();

    public PSContentManager(ReaderManager manager) {
        mManager = manager;
    }

    /** The config of the publication with that id, from the endpoint manager's address. */
    @Override
    public void getConfig(String id, IContentListener<PSConfig> listener) {
        try {
            listener.deliverContent(fetchConfig(id));
        } catch (ContentException e) {
            listener.failed(e);
        }
    }

    /** The publication named by options.uniqueId, with the config set on the config manager. */
    @Override
    public void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener) {
        try {
            listener.deliverContent(fetchPublication(mManager.getConfigManager().getConfig(), options));
        } catch (ContentException e) {
            listener.failed(e);
        }
    }

    public PSConfig fetchConfig(String publicationId) throws ContentException {
        Uri uri = mManager.getEndpointManager().getConfigEndpoint(new ReaderEdition(publicationId));
        if (uri == null) {
            throw new ContentException("No config address for publication " + publicationId);
        }
        PSConfig config = parse(new String(get(uri.toString()), StandardCharsets.UTF_8), PSConfig.class);
        config.setSource(uri.toString());
        return config;
    }

    /** Its editions as listed, at most options.count of them; only downloaded ones if asked. */
    public ReaderPublication fetchPublication(PSConfig config, ContentOptions options) throws ContentException {
        if (config == null) {
            throw new ContentException("No config set");
        }
        String url = config.getEndpoint("publication", options.uniqueId, null);
        ReaderPublication publication = parse(new String(get(url), StandardCharsets.UTF_8), ReaderPublication.class);
        List<ReaderEdition> editions = publication.getEditions();
        for (Iterator<ReaderEdition> it = editions.iterator(); it.hasNext(); ) {
            ReaderEdition edition = it.next();
            if (options.downloaded && !new File(mManager.getDownloadDir(edition.getEditionGuid()), EDITION_FILE).isFile()) {
                it.remove();
            }
        }
        if (options.count > 0 && editions.size() > options.count) {
            editions.subList(options.count, editions.size()).clear();
        }
        return publication;
    }

    /** The edition with that guid in the config's publication. */
    public ReaderEdition findEdition(PSConfig config, String editionGuid) throws ContentException {
        ContentOptions options = new ContentOptions();
        options.uniqueId = config.reader.getSettings().uniqueId;
        for (ReaderEdition edition : fetchPublication(config, options).getEditions()) {
            if (edition.getEditionGuid().equals(editionGuid)) {
                return edition;
            }
        }
        throw new ContentException("No edition " + editionGuid);
    }

    /** Fetches the edition's JSON and page images into the folder; returns the full edition. */
    public ReaderEdition fetchEdition(PSConfig config, ReaderEdition edition, File dir) throws ContentException {
        if (config == null) {
            throw new ContentException("No config set");
        }
        String url = config.getEndpoint("edition", edition.getPublicationId(), edition.getEditionGuid());
        byte[] json = get(url);
        ReaderEdition full = parse(new String(json, StandardCharsets.UTF_8), ReaderEdition.class);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, EDITION_FILE).toPath(), json);
            for (ReaderPage page : full.getPages()) {
                if (page.getUrl() != null) {
                    byte[] image = get(URI.create(url).resolve(page.getUrl()).toString());
                    Files.write(new File(dir, new File(page.getUrl()).getName()).toPath(), image);
                }
            }
        } catch (IOException e) {
            throw new ContentException("Cannot store edition " + edition.getEditionGuid() + ": " + e.getMessage());
        }
        full.setLocalDir(dir);
        return full;
    }

    /** An edition stored earlier by fetchEdition. */
    public ReaderEdition readEdition(File dir) throws ContentException {
        try {
            ReaderEdition edition = parse(new String(Files.readAllBytes(new File(dir, EDITION_FILE).toPath()), StandardCharsets.UTF_8), ReaderEdition.class);
            edition.setLocalDir(dir);
            return edition;
        } catch (IOException e) {
            throw new ContentException("Cannot read edition in " + dir + ": " + e.getMessage());
        }
    }

    private byte[] get(String url) throws ContentException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("X-Api-Key", mManager.getApiKey());
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ContentException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new ContentException("Cannot fetch " + url + ": " + e.getMessage());
        }
    }

    private <T> T parse(String json, Class<T> type) throws ContentException {
        try {
            T value = mGson.fromJson(json, type);
            if (value == null) {
                throw new ContentException("Empty " + type.getSimpleName());
            }
            return value;
        } catch (JsonParseException e) {
            throw new ContentException("Bad " + type.getSimpleName() + ": " + e.getMessage());
        }
    }
}
