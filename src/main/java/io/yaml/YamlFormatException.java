package io.yaml;

/**
 * Happens on YAML parsing when the parsed structure does not match the expected data structure.
 *
 */
public class YamlFormatException extends RuntimeException {
    /**
     * Unchecked, so callers that parse YAML need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public YamlFormatException() {
    }

    public YamlFormatException(String desc) {
        super(desc);
    }
}
