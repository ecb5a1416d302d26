/*
 * Stand-in for the shared object of the terminal vendor's push encryption client library.
 * EncryptFilter loads it with System.load(<classpath>dll/<bits>/ZKCryptoClient.dll); this file is
 * built only so that the load succeeds. Nothing here is called: the Java stand-in
 * com.zkteco.ZKCryptoClientService (plain static methods, no natives) does the work.
 *
 * Build: gcc -shared -fPIC -o ZKCryptoClient.dll ZKCryptoClient.c
 */

int zk_crypto_client_stand_in(void)
{
	return 1;
}
