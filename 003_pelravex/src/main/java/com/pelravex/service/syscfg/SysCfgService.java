package com.pelravex.service.syscfg;

import com.pelravex.service.ServiceException;

/**
 * The System Configuration Service of a host: reads and writes the parameters of the host's
 * drivers. The parameters are grouped in sections, one for each adapter family (named by
 * {@code AttoHBAFamily.getFamilyName()}); a value written applies to every adapter of that family
 * once the host is restarted.
 */
public interface SysCfgService {

    /**
     * Reads the settings a request names.
     *
     * @param request
     *            the sections to read; a setting without a value is a query for it, and a section
     *            without settings asks for all of its settings
     * @return the sections and settings with their values and statuses
     * @throws ServiceException
     *             if the host cannot be asked
     */
    SystemConfiguration getSystemConfiguration(SystemConfiguration request) throws ServiceException;

    /**
     * Writes the settings of a configuration.
     *
     * @param config
     *            the settings to write; a setting with status {@link SysCfgStatus#DEFAULT} and no
     *            value goes back to its default
     * @param override
     *            {@code true} if the settings are written whatever the host's generation is
     * @return the sections and settings with the status of each write and the values held after it
     * @throws ServiceException
     *             if the host cannot be asked
     */
    SystemConfiguration setSystemConfiguration(SystemConfiguration config, boolean override)
        throws ServiceException;

    /**
     * Reads the default value of every setting the host knows.
     *
     * @return the default configuration
     * @throws ServiceException
     *             if the host cannot be asked
     */
    SystemConfiguration getDefaultSystemConfiguration() throws ServiceException;
}
