/*
 * Holds the layout resource ids that describe one list section: a required item layout, plus
 * optional header, footer, loading, failed and empty layouts. Callers create a
 * SectionConfigBuilder with the item layout, chain the optional setters, each of which returns the
 * same builder, and call build to copy the values into final fields.
 */
package kr.co.sysavan.sspermission;

import androidx.annotation.LayoutRes;

public final class SectionConfig {
    @LayoutRes
    public final Integer emptyResourceId;
    @LayoutRes
    public final Integer failedResourceId;
    @LayoutRes
    public final Integer footerResourceId;
    @LayoutRes
    public final Integer headerResourceId;
    @LayoutRes
    public final int itemResourceId;
    @LayoutRes
    public final Integer loadingResourceId;

    private SectionConfig(SectionConfigBuilder builder) {
        this.headerResourceId = builder.headerResourceId;
        this.footerResourceId = builder.footerResourceId;
        this.itemResourceId = builder.itemResourceId;
        this.loadingResourceId = builder.loadingResourceId;
        this.failedResourceId = builder.failedResourceId;
        this.emptyResourceId = builder.emptyResourceId;
    }

    public static final class SectionConfigBuilder {
        @LayoutRes
        Integer emptyResourceId;
        @LayoutRes
        Integer failedResourceId;
        @LayoutRes
        Integer footerResourceId;
        @LayoutRes
        Integer headerResourceId;
        final int itemResourceId;
        @LayoutRes
        Integer loadingResourceId;

        /**
         * The item layout is fixed here and cannot be changed afterwards.
         */
        public SectionConfigBuilder(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        /**
         * Copies the builder's current values, so later setter calls do not change a config that
         * was already built.
         */
        public final SectionConfig build() {
            return new SectionConfig(this);
        }

        public final SectionConfigBuilder emptyResourceId(@LayoutRes int emptyResourceId) {
            this.emptyResourceId = emptyResourceId;
            return this;
        }

        public final SectionConfigBuilder failedResourceId(@LayoutRes int failedResourceId) {
            this.failedResourceId = failedResourceId;
            return this;
        }

        public final SectionConfigBuilder footerResourceId(@LayoutRes int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public final SectionConfigBuilder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public final SectionConfigBuilder loadingResourceId(@LayoutRes int loadingResourceId) {
            this.loadingResourceId = loadingResourceId;
            return this;
        }
    }
}
