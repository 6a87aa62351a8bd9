package com.sun.opencard.utils;

import com.sun.opencard.common.OCFConstants;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;

/**
 * Loads the OpenCard settings (the OpenCard.* properties) from the OCF
 * properties file into the system properties. The file is read anew on each
 * start, so a restart of OCF takes up what was changed.
 */
public class OCFPropertyFileLoader implements OpenCardConfigurationProvider {

    public void loadProperties() throws Exception {
	Properties all = new Properties();
	FileInputStream in = new FileInputStream(OCFUtils.OCF_CONFIG_FILE);
	try {
	    all.load(in);
	} finally {
	    in.close();
	}
	Enumeration names = all.propertyNames();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    if (name.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))
		System.setProperty(name, all.getProperty(name));
	}
    }
}
