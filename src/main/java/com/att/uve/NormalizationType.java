package com.att.uve;

/**
 * 
 * Normalization type used when normalizing SASL strings
 *
 */
public enum NormalizationType {
	/**
	 * Used for the SCRAM username; passwords use NORMALIZE_WITHOUT_REPLACEMENTS.
	 */
	NORMALIZE_WITH_REPLACEMENTS,
	
	NORMALIZE_WITHOUT_REPLACEMENTS
}
