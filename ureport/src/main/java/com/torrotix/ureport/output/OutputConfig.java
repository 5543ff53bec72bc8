package com.torrotix.ureport.output;

/**
 * Used to map report outputs such as charts to the server model.
 */
public interface OutputConfig {

}
