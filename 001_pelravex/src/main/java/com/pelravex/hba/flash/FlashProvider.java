/*
 * Hook that returns an SPI given a base SPI and a driver.
 */
package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBADriver;

public interface FlashProvider {
    AbstractFlash.SPI getImpl(AbstractFlash.SPI base, AttoHBADriver driver);
}
