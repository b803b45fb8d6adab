/*
 * Empty marker interface in the PSE package that declares no methods.
 */
package ru.daltevan.crypto.pse;

public interface OpaquePrivateKey {
	
}
