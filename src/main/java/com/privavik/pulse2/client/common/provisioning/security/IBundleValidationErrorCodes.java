package com.privavik.pulse2.client.common.provisioning.security;

public interface IBundleValidationErrorCodes {
    public static final int CODE_RANGE_SIZE = 100;

    public static final int INFO_RANGE = 100;

    public static final int WARNING_RANGE = 200;

    public static final int ERROR_RANGE = 300;

    // INFO RANGE
    
    /**
     * All bundles could not be validated
     */
    public static final int INFO_MULTIPLE_BUNDLES_CHECKED = INFO_RANGE + 1;

    /**
     * Single bundles could not be verified successfully
     */
    public static final int INFO_BUNDLE_VALIDATION = INFO_RANGE + 2;

    // ERROR RANGE

    /**
     * PDE validation cannot be performed because no trusted certificates could
     * be retrieved locally.
     * 
     */
    public static final int ERROR_NO_REGISTERED_TRUSTED_CERTIFICATES = ERROR_RANGE + 1;

    /**
     * Some bundles do not carry signing information.
     */
    public static final int ERROR_BUNDLE_CONTAINS_NO_SIGNING_INFORMATION = ERROR_RANGE + 2;

    /**
     * The signature information could not be read for the given bundle. The
     * file may be damaged and may require extra attention.
     */
    public static final int ERROR_COULD_NOT_READ_BUNDLE_SIGNING_INFORMATION = ERROR_RANGE + 3;

    /**
     * The bundle validation service could not be activated.
     */
    public static final int ERROR_SECURITY_BUNDLE_NOT_INSTALLED = ERROR_RANGE + 4;

    /**
     * The bundle validation service could not be found.
     */
    public static final int ERROR_BUNDLE_VALIDATION_SERVICE_MISSING = ERROR_RANGE + 5;

    /**
     * Validation conflicted with another security manager installed.
     */
    public static final int ERROR_INTERFERING_SECURITY_MANAGER = ERROR_RANGE + 6;

    /**
     * Bundle validator service was not found. Probably an incompatible API.
     */
    public static final int ERROR_MISSING_BUNDLE_VALIDATION_SERVICE_API = ERROR_RANGE + 7;

    /**
     * The validation service does not accept this type of bundle (jar/folder)
     */
    public static final int ERROR_MISMATCHED_BUNDLE_VALIDATION_API = ERROR_RANGE + 8;

    /**
     * An unexpected interaction error occured between Pulse and signature
     * framework.
     * 
     */
    public static final int ERROR_UNEXPECTED_ERROR = ERROR_RANGE + 9;

    // WARNING RANGE

    /**
     * The PDE service did not find any trusted certificates.
     */
    public static final int WARNING_NO_TRUSTED_CERTIFICATE = WARNING_RANGE + 1;

    /**
     * The local or remote PDE service could not read one of the signatures due
     * to an underlying storage error
     */
    public static final int WARNING_BACKING_STORAGE_EXCEPTION = WARNING_RANGE + 2;

    /**
     * The signed content for a particular bundle no longer validates to the
     * initial signature.
     */
    public static final int WARNING_INVALID_CONTENT = WARNING_RANGE + 3;

    /**
     * A signature found was not signed by a known certificate. This may happen
     * if you are installing new content, coming from repository that has yet to
     * be refreshed for signing.
     */
    public static final int WARNING_UNKNOWN_TRUST_CERTIFICATE = WARNING_RANGE + 4;

    /**
     * A valid certificate chain could not be built for verification.
     */
    public static final int WARNING_BROKEN_CERTIFICATE_CHAIN = WARNING_RANGE + 5;

    /**
     * The reported key does not match the expected trusted key
     */
    public static final int WARNING_INCORRECT_CERTIFICATE_KEY = WARNING_RANGE + 6;

    /**
     * This certificate type is encoded incorrectly and cannot be read.
     */
    public static final int WARNING_CERTIFICATE_ENCODING_ERROR = WARNING_RANGE + 7;

    /**
     * The X509 java implementation could not be found locally.
     */
    public static final int WARNING_COULD_NOT_FIND_X509_IMPLEMENTATION = WARNING_RANGE + 8;

    /**
     * The default X509 provider could not register for X509 specification
     */
    public static final int WARNING_COULD_NOT_FIND_DEFAULT_X509_PROVIDER = WARNING_RANGE + 9;

    /**
     * While parsing a signature, an unknown error occurred
     */
    public static final int WARNING_CERTIFICATE_SIGNATURE_ERROR = WARNING_RANGE + 10;

    /**
     * The validation service does not produce output for this type of
     * certificate
     */
    public static final int WARNING_UNSUPPORTED_CERTIFICATE_TYPE = WARNING_RANGE + 11;
    
    /**
     * A file was found at the root of the bundle that is not referenced in the manifest.
     */
    public static final int WARNING_EXTRA_FILE = WARNING_RANGE + 12;
    
    
}
