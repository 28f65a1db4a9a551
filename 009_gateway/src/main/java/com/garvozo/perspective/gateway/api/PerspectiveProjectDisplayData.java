/*
 * Carries display fields for a project listing: name, title, description, author, modification
 * date, and thumbnail and launch URLs. Instances are made only through the nested Builder, whose
 * setters return the builder for chaining and whose build call copies its current values into a
 * new object. Fields left unset default to empty strings, and modified defaults to the time the
 * builder was created.
 */
package com.garvozo.perspective.gateway.api;

import java.util.Date;

public class PerspectiveProjectDisplayData {
    private String name;
    private String title;
    private String description;
    private String author;
    private Date modified;
    private String thumbnailUrl;
    private String launchUrl;

    /**
     * Copies the builder's values at build time, so later builder changes do not alter this
     * object, though the Date is shared by reference.
     */
    private PerspectiveProjectDisplayData(Builder builder) {
        this.name = builder.name;
        this.title = builder.title;
        this.description = builder.description;
        this.author = builder.author;
        this.modified = builder.modified;
        this.thumbnailUrl = builder.thumbnailUrl;
        this.launchUrl = builder.launchUrl;
    }

    public static class Builder {
        private String name = "";
        private String title = "";
        private String description = "";
        private String author = "";
        /**
         * Set when the Builder is constructed, not when build is called.
         */
        private Date modified = new Date();
        private String thumbnailUrl = "";
        private String launchUrl = "";

        /**
         * The setters do not check for null, so a null argument replaces the empty-string default.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder modified(Date modified) {
            this.modified = modified;
            return this;
        }

        public Builder thumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder launchUrl(String launchUrl) {
            this.launchUrl = launchUrl;
            return this;
        }

        /**
         * May be called repeatedly; each call yields a new object with the builder's values at
         * that moment.
         */
        public PerspectiveProjectDisplayData build() {
            return new PerspectiveProjectDisplayData(this);
        }
    }
}
