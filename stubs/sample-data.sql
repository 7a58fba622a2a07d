-- Sample rows of the run (H2): the keystore profiles, one TDS profile served by the DS emulator
-- of the web app, and an enabled 3DS profile of merchant M1000 that the emulator knows.
MERGE INTO threedsks_tab (KSID, KSURL, KSTYPE, KSCLASS, KSPASSWORD, COMMENTS) KEY (KSID) VALUES
    ('trust', 'file:stubs/keys/trust.jks', 'JKS', NULL, 'changeit', 'root CA of ACS signatures and DS TLS'),
    ('merchant', 'file:stubs/keys/merchant.p12', 'PKCS12', NULL, 'changeit', 'client key of the merchant for the DS');

MERGE INTO threedsec_tab (SID, NAME, TDSVERSION, MPICLASS, DSSERVICEURL, DSPROTO, SENDPAREQFORM,
    SIGROOTCERTKSID, SIGROOTCERTALIAS, CACERTS_KSID, DSTIMEOUT, VALIDATEXML, DTD, VIRTXMLPATH) KEY (SID) VALUES
    ('VISA', 'Sample directory', '1.0.2', 'com.torlazo.mpi.visa3ds.VISAThreeDSecureImpl',
     'http://localhost:8080/vds', NULL, 'pareqpage.html', 'trust', 'root', 'trust', 15, 'N', NULL, NULL);

MERGE INTO threedmap_tab (BRAND, TDS_SID) KEY (BRAND) VALUES ('VISA', 'VISA');

MERGE INTO threedsmer_tab (MID, SID, TDS_MID, TDS_MPASS, TDS_MNAME, TDS_MCOUNTRYC, TDS_ACQBIN,
    TDS_CLCERTKSID, TDS_CLCERTALIAS, TDS_CLPRIKSID, TDS_CLPRIKALIAS, TDS_MURL, TDS_ENABLED) KEY (MID, SID) VALUES
    ('M1000', 'VISA', 'MER1000', 'secret1', 'Sample Shop', '840', '411111',
     'merchant', 'merchant', 'merchant', 'merchant', 'https://shop.example/', 'Y');
