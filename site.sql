insert into Account (unid) values (1);
insert into EncryptionKey (unid, algorithm, size, bytes) values (1, 'CERT_RSA', 2048, FILE_READ('root.der'));
insert into Dev (unid, devType, devMod, encryptionKeyRef) values (1, 'IO_CONTROLLER', 'IO_CONTROLLER_DOORDECK_INTEGRATION', 1);
insert into Dev (unid, uuid, devType, account_unid) values (2, 'd0000000-0000-4000-8000-000000000002', 'DOOR', 1);
insert into Dev (unid, uuid, devType, devMod, logicalParent_unid, physicalParent_unid) values (3, 'e0000000-0000-4000-8000-000000000003', 'CRED_READER', 'CRED_READER_DOORDECK_TILE', 2, 1);
insert into CredHolder (unid, uuid, account_unid) values (1, 'a0000000-0000-4000-8000-00000000000a', 1);
insert into CredTemplate (unid, credTechnology) values (1, 'DOORDECK');
insert into Cred (unid, credHolder_unid, credNum, credTemplate_unid) values (1, 1, 12345, 1);
