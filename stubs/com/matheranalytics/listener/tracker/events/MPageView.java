// Stand-in for the Mather analytics listener SDK's page view event (not served here): the values
// MatherAnalyticsPlugin sets, by name.
package com.matheranalytics.listener.tracker.events;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPageView extends MEvent {
    private MPageView(Map<String, Object> values) {
        super(values);
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder email(String email) { return put("email", email); }

        public Builder userId(String userId) { return put("userId", userId); }

        public Builder section(String section) { return put("section", section); }

        public Builder pageType(String pageType) { return put("pageType", pageType); }

        public Builder pageNumber(String pageNumber) { return put("pageNumber", pageNumber); }

        public Builder pageTitle(String pageTitle) { return put("pageTitle", pageTitle); }

        public Builder author(String author) { return put("author", author); }

        public Builder articleId(String articleId) { return put("articleId", articleId); }

        public Builder pageUrl(String pageUrl) { return put("pageUrl", pageUrl); }

        public Builder articlePublishTime(Date time) { return put("articlePublishTime", time); }

        public Builder articleUpdateTime(Date time) { return put("articleUpdateTime", time); }

        public MPageView build() {
            return new MPageView(new LinkedHashMap<>(values));
        }
    }
}
