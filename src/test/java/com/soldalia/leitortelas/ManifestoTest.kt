/*
 * Asks the package manager to resolve the launcher to MainActivity and to find the declared
 * ConfiguracoesActivity. It also checks that exactly one accessibility service resolves for the
 * package, LeitorService, and that every name in Sons.NOMES has a raw resource.
 */
package com.soldalia.leitortelas

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lancadorAjustesEServicoResolvemESonsAchaOsRecursos() {
        val pm = app.packageManager
        val lancador = pm.getLaunchIntentForPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, lancador?.component?.className)
        // getActivityInfo throws NameNotFoundException when the activity is not declared, which
        // fails the test with no assertion.
        pm.getActivityInfo(ComponentName(app, ConfiguracoesActivity::class.java), 0)
        val servicos = pm.queryIntentServices(
            Intent("android.accessibilityservice.AccessibilityService").setPackage(app.packageName),
            PackageManager.GET_META_DATA
        )
        assertEquals(LeitorService::class.java.name, servicos.single().serviceInfo.name)
        for (nome in Sons.NOMES) {
            // getIdentifier returns 0 when no resource has that name.
            assertTrue(nome, app.resources.getIdentifier(nome, "raw", app.packageName) != 0)
        }
    }
}
