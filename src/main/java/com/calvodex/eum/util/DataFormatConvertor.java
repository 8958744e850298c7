package com.calvodex.eum.util;

import java.util.Properties;

/**
 * Do the conversion of data to various format depend on the service.
 * Converters will be implemented for this service
 */

public interface DataFormatConvertor {

    /**
     * Returns the given properties converted into the format the service needs.
     */
    public Properties convertData(Properties orginal);

}
