// Stand-in for the phone's Android Keystore (test-side): an AES key per alias, made on first use.
package bg.talvivio.calls

import com.android.internal.org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi
import java.security.Key
import java.security.Provider
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator

private val keys = ConcurrentHashMap<String, Key>()

object AndroidKeyStore : Provider("AndroidKeyStore", "1", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
    }
}

class AndroidKeyStoreSpi : BcKeyStoreSpi.Std() {
    override fun engineContainsAlias(alias: String) = true

    override fun engineGetKey(alias: String, password: CharArray?) = keys.getOrPut(alias) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
}
