package io.yaml;

/**
 * Packs the objects into the YAML supported data structures, e.g. Map, List, etc...
 *
 */
public interface DataPacker {
	/**
	 * packs the objects into the YAML supported Objects so that the snakeyaml can safely pack them into its format
	 */
	public abstract Object pack();
}
