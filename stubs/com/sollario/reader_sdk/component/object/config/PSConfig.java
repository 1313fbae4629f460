// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the reader config of a
// publication, read from its config JSON: the reader settings and the content endpoints.
package com.sollario.reader_sdk.component.object.config;

import com.sollario.reader_sdk.component.object.content.ContentException;

import java.net.URI;
import java.util.Map;

public class PSConfig {

    public Reader reader;

    /** Endpoint templates by name ("publication", "edition"); {PUBGUID} and {EDITIONGUID} are filled in. */
    private Map<String, String> endpoints;

    /** The address the config came from; endpoints are resolved against it. */
    private transient String source;

    public void setSource(String source) {
        this.source = source;
    }

    /** The named endpoint's address for the publication and edition. */
    public String getEndpoint(String name, String publicationGuid, String editionGuid) throws ContentException {
        String template = endpoints == null ? null : endpoints.get(name);
        if (template == null) {
            throw new ContentException("The config has no " + name + " endpoint");
        }
        template = template.replace("{PUBGUID}", String.valueOf(publicationGuid))
                .replace("{EDITIONGUID}", String.valueOf(editionGuid));
        return source == null ? template : URI.create(source).resolve(template).toString();
    }

    /** The config's reader part. */
    public static class Reader {
        private Settings settings;

        public Settings getSettings() {
            return settings;
        }
    }

    /** The reader's settings. */
    public static class Settings {
        public String uniqueId;
    }
}
