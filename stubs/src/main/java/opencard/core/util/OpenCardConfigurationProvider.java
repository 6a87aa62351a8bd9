/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: the class named by the system property
 * OpenCard.loaderClassName puts the OpenCard.* settings into the system
 * properties when SmartCard.start() asks.
 */
package opencard.core.util;

public interface OpenCardConfigurationProvider {
    void loadProperties() throws Exception;
}
