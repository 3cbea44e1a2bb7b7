/*
 * Declares the query options a browse request accepts: a single bucket-location option, held in
 * one array that is built on first use and handed to the QueryOptions base through
 * getAvailableQueryOptions.
 */
package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.remote.QueryOptions;

public class BrowseOptions extends QueryOptions<Object> {

    public static class BucketLocation extends QueryOption<Object> {
        public static final String BUCKET_LOCATION_PROP = "bucket-location";

        @Override
        protected String getPropName() {
            return BUCKET_LOCATION_PROP;
        }

        @Override
        protected void configure(Object pTarget, String pVal)
            throws InvalidQueryOptions {
        }
    }

    static QueryOption<Object>[] sAvailableS3Options;

    /**
     * Synchronized on the class so concurrent first calls build the array once; each later call
     * returns that same shared array.
     */
    static synchronized QueryOption<Object>[] getAvailableS3Options() {
        if ( sAvailableS3Options==null ) {
            sAvailableS3Options = new QueryOption[] {new BucketLocation()};
        }
        return sAvailableS3Options;
    }

    @Override
    protected QueryOption<Object>[] getAvailableQueryOptions() {
        return getAvailableS3Options();
    }
}
