package com.google.crypto.tink.proto;

public final class CompositeMlDsa extends com.google.protobuf.GeneratedFile {
  private CompositeMlDsa() {}

  static {
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 6,
        /* suffix= */ "",
        "CompositeMlDsa");
  }
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_google_crypto_tink_CompositeMlDsaKeyFormat_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_google_crypto_tink_CompositeMlDsaKeyFormat_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_google_crypto_tink_CompositeMlDsaParams_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_google_crypto_tink_CompositeMlDsaParams_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_google_crypto_tink_CompositeMlDsaPublicKey_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_google_crypto_tink_CompositeMlDsaPublicKey_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_google_crypto_tink_CompositeMlDsaPrivateKey_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_google_crypto_tink_CompositeMlDsaPrivateKey_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n" +
      "\u001cproto/composite_ml_dsa.proto\u0012\u0012google.crypto.tink\u001a" +
      "\u0012proto/ml_dsa.proto\u001a\u0010proto/tink.proto\"d\n" +
      "\u0017CompositeMlDsaKeyFormat\u0012\u000f\n" +
      "\u0007version\u0018\u0001 \u0001(\r\u00128\n" +
      "\u0006params\u0018\u0002 \u0001(\u000b2(.google.crypto.tink.CompositeMlDsaParams\"\u00a5\u0001\n" +
      "\u0014CompositeMlDsaParams\u0012:\n" +
      "\u000fml_dsa_instance\u0018\u0001 \u0001(\u000e2!.google.crypto.tink.MlDsaInstance\u0012Q\n" +
      "\u0013classical_algorithm\u0018\u0002 \u0001(\u000e24.google.crypto.tink.CompositeMlDsaClassicalAlgorithm\"\u00d7\u0001\n" +
      "\u0017CompositeMlDsaPublicKey\u0012\u000f\n" +
      "\u0007version\u0018\u0001 \u0001(\r\u00126\n" +
      "\u0011ml_dsa_public_key\u0018\u0002 \u0001(\u000b2\u001b.google.crypto.tink.KeyData\u00129\n" +
      "\u0014classical_public_key\u0018\u0003 \u0001(\u000b2\u001b.google.crypto.tink.KeyData\u00128\n" +
      "\u0006params\u0018\u0004 \u0001(\u000b2(.google.crypto.tink.CompositeMlDsaParams\"\u00da\u0001\n" +
      "\u0018CompositeMlDsaPrivateKey\u0012\u000f\n" +
      "\u0007version\u0018\u0001 \u0001(\r\u00127\n" +
      "\u0012ml_dsa_private_key\u0018\u0002 \u0001(\u000b2\u001b.google.crypto.tink.KeyData\u0012:\n" +
      "\u0015classical_private_key\u0018\u0003 \u0001(\u000b2\u001b.google.crypto.tink.KeyData\u00128\n" +
      "\u0006params\u0018\u0004 \u0001(\u000b2(.google.crypto.tink.CompositeMlDsaParams*\u00e8\u0002\n" +
      " CompositeMlDsaClassicalAlgorithm\u0012\u001f\n" +
      "\u001bCLASSICAL_ALGORITHM_UNKNOWN\u0010\u0000\u0012\u001f\n" +
      "\u001bCLASSICAL_ALGORITHM_ED25519\u0010\u0001\u0012\"\n" +
      "\u001eCLASSICAL_ALGORITHM_ECDSA_P256\u0010\u0002\u0012\"\n" +
      "\u001eCLASSICAL_ALGORITHM_ECDSA_P384\u0010\u0003\u0012\"\n" +
      "\u001eCLASSICAL_ALGORITHM_ECDSA_P521\u0010\u0004\u0012#\n" +
      "\u001fCLASSICAL_ALGORITHM_RSA3072_PSS\u0010\u0005\u0012#\n" +
      "\u001fCLASSICAL_ALGORITHM_RSA4096_PSS\u0010\u0006\u0012%\n" +
      "!CLASSICAL_ALGORITHM_RSA3072_PKCS1\u0010\u0007\u0012%\n" +
      "!CLASSICAL_ALGORITHM_RSA4096_PKCS1\u0010\bBc\n" +
      "\u001ccom.google.crypto.tink.protoP\u0001ZAgithub.com/tink-crypto/tink-go/v2/proto/composite_ml_dsa_go_proto\u0062\u0006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.crypto.tink.proto.MlDsa.getDescriptor(),
          com.google.crypto.tink.proto.Tink.getDescriptor(),
        });
    internal_static_google_crypto_tink_CompositeMlDsaKeyFormat_descriptor =
      getDescriptor().getMessageType(0);
    internal_static_google_crypto_tink_CompositeMlDsaKeyFormat_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_google_crypto_tink_CompositeMlDsaKeyFormat_descriptor,
        new java.lang.String[] { "Version", "Params", });
    internal_static_google_crypto_tink_CompositeMlDsaParams_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_google_crypto_tink_CompositeMlDsaParams_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_google_crypto_tink_CompositeMlDsaParams_descriptor,
        new java.lang.String[] { "MlDsaInstance", "ClassicalAlgorithm", });
    internal_static_google_crypto_tink_CompositeMlDsaPublicKey_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_google_crypto_tink_CompositeMlDsaPublicKey_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_google_crypto_tink_CompositeMlDsaPublicKey_descriptor,
        new java.lang.String[] { "Version", "MlDsaPublicKey", "ClassicalPublicKey", "Params", });
    internal_static_google_crypto_tink_CompositeMlDsaPrivateKey_descriptor =
      getDescriptor().getMessageType(3);
    internal_static_google_crypto_tink_CompositeMlDsaPrivateKey_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_google_crypto_tink_CompositeMlDsaPrivateKey_descriptor,
        new java.lang.String[] { "Version", "MlDsaPrivateKey", "ClassicalPrivateKey", "Params", });
    descriptor.resolveAllFeaturesImmutable();
    com.google.crypto.tink.proto.MlDsa.getDescriptor();
    com.google.crypto.tink.proto.Tink.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
