/*
 * Adds only a serialization version; all other behaviour comes from
 * _ConfigurationMasterConfiguration.
 */
package wt.part;

public class ConfigurationMasterConfiguration extends _ConfigurationMasterConfiguration {
	static final long serialVersionUID = 1;
}
