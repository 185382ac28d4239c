/*
 * Checks KeyStoreManager against the in-memory AndroidKeyStore provider, with texts encrypted
 * under an alias and an ivKey. A ciphertext is expected to decrypt only while its ivKey is not
 * deleted, and only if it is the latest one made for that ivKey. Deleting one ivKey leaves another
 * under the same alias working, and failures are expected as an empty string rather than an
 * exception.
 */
package com.telberex.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telberex.keystore.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
    private Context context;

    @Before
    public void setUp() {
        // Runs before every test; Security.addProvider returns -1 and changes nothing when a
        // provider named AndroidKeyStore is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keptSecretsDecryptUntilForgotten() throws Exception {
        String pin = KeyStoreManager.EncByKeyStoreKey(context, "user", "pin", "1234");
        String token = KeyStoreManager.EncByKeyStoreKey(context, "user", "token", "abc-def");

        assertEquals("1234", KeyStoreManager.DecByKeyStoreKey(context, "user", "pin", pin));
        assertEquals("abc-def", KeyStoreManager.DecByKeyStoreKey(context, "user", "token", token));

        KeyStoreManager.DeleteStoreKey(context, "user", "pin");
        assertEquals("", KeyStoreManager.DecByKeyStoreKey(context, "user", "pin", pin));
        assertEquals("abc-def", KeyStoreManager.DecByKeyStoreKey(context, "user", "token", token));
    }

    @Test
    public void onlyTheLatestCiphertextPerIvKeyAndNoEmptyTextDecrypt() throws Exception {
        String first = KeyStoreManager.EncByKeyStoreKey(context, "user", "pin", "1234");
        String second = KeyStoreManager.EncByKeyStoreKey(context, "user", "pin", "5678");

        assertEquals("", KeyStoreManager.DecByKeyStoreKey(context, "user", "pin", first));
        assertEquals("5678", KeyStoreManager.DecByKeyStoreKey(context, "user", "pin", second));

        String empty = KeyStoreManager.EncByKeyStoreKey(context, "user", "pin", "");
        // Encrypting an empty text is expected to give back empty, so it cannot be told apart from
        // a failed decryption.
        assertEquals("", KeyStoreManager.DecByKeyStoreKey(context, "user", "pin", empty));
    }
}
