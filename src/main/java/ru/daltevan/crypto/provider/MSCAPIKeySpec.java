/*
 * Holds, immutably, the settings needed to open a native key container: container and provider
 * names, provider type, context flags and the key slot to use.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.KeySpec;

public class MSCAPIKeySpec implements KeySpec {
    private final String container;
	private final String provName;
	private final int provType;
	private final int contextFlags;
	private final int keySpec;

    /**
     * Defaults context flags to 0 and the key slot to AT_KEYEXCHANGE.
     */
    public MSCAPIKeySpec(String container, String provName, int provType) {
        this(container, provName, provType, 0, MSCAPIWrapper.AT_KEYEXCHANGE);
    }

    public MSCAPIKeySpec(String container, String provName, int provType, int contextFlags, int keySpec) {
        this.container = container;
        this.provName = provName;
        this.provType = provType;
        this.contextFlags = contextFlags;
        this.keySpec = keySpec;
    }

	public String getContainer() {
		return container;
	}

	public int getContextFlags() {
		return contextFlags;
	}

	public int getKeySpec() {
		return keySpec;
	}

	public String getProvName() {
		return provName;
	}

	public int getProvType() {
		return provType;
	}

}
