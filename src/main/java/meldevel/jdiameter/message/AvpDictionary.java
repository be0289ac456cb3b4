package meldevel.jdiameter.message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdiameter.api.validation.AvpRepresentation;
import org.jdiameter.api.validation.Dictionary;
import org.jdiameter.common.impl.validation.DictionaryImpl;

/**
 * Names and types of the AVPs, read from a dictionary file. The file is parsed by jDiameter's own
 * dictionary, so its format is the stack's: vendor, typedefn and avpdefn elements.
 */
public enum AvpDictionary {
    INSTANCE;

    /**
     * The enum keeps no dictionary of its own; it uses jDiameter's shared instance, the one the
     * stack works with.
     */
    private final Dictionary dictionary = DictionaryImpl.INSTANCE;

    /**
     * Reads the file at path, relative to the working directory; a missing file throws.
     */
    public void loadDictionary(String path) throws IOException {
        // The stream is closed even when configure throws.
        try (InputStream in = new FileInputStream(path)) {
            dictionary.configure(in);
        }
    }

    /**
     * Gives null when the dictionary has no entry for the code under that vendor.
     */
    public AvpRepresentation getAvp(int code, long vendorId) {
        return dictionary.getAvp(code, vendorId);
    }
}
