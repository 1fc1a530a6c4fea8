/*
 * Holds fixed composable lambdas that render constant Spanish label text, so callers reuse the
 * same instances instead of building new lambdas. Each value is created once, when the object is
 * first accessed, and captures no state. The RowScope-typed lambdas fit slots whose content
 * receives a row receiver, the plain ones fit slots with no receiver, and one ColumnScope lambda
 * draws a centered block of account details.
 */
package com.belsalin.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenidos composables sin capturas que usa MainActivity.
 */
internal object ComposableSingletons {
  /**
   * The RowScope receiver lets this lambda go where a slot's content runs inside a row; the body
   * never uses the receiver.
   */
  internal val actualizarClima: @Composable() (RowScope.() -> Unit) = {
    Text("Actualizar clima")
  }

  internal val consultarAvisos: @Composable() (RowScope.() -> Unit) = {
    Text("Consultar avisos meteorológicos")
  }

  /**
   * No receiver here, so this fits slots typed as a plain composable function, unlike the RowScope
   * labels.
   */
  internal val buscarLocalidad: @Composable() (() -> Unit) = {
    Text("Buscar localidad")
  }

  internal val ejemploLocalidad: @Composable() (() -> Unit) = {
    Text("Ej: General Cabrera")
  }

  internal val configurarUbicacionFondo: @Composable() (RowScope.() -> Unit) = {
    Text("Configurar ubicación en segundo plano")
  }

  internal val probarAlarmaSonora: @Composable() (RowScope.() -> Unit) = {
    Text("🔔 PROBAR ALARMA SONORA")
  }

  internal val alertasOficialesSmn: @Composable() (RowScope.() -> Unit) = {
    Text("Alertas oficiales del SMN ↗")
  }

  internal val eliminarMisDatos: @Composable() (RowScope.() -> Unit) = {
    Text("Eliminar mis datos")
  }

  internal val tituloEliminarDatos: @Composable() (() -> Unit) = {
    Text("¿Eliminar tus datos?")
  }

  internal val textoEliminarDatos: @Composable() (() -> Unit) = {
    Text("Se detendrá el registro automático y se eliminarán tus datos de usuario y monitoreo. Necesitás conexión a Internet.")
  }

  internal val eliminar: @Composable() (RowScope.() -> Unit) = {
    Text("Eliminar")
  }

  internal val cancelar: @Composable() (RowScope.() -> Unit) = {
    Text("Cancelar")
  }

  internal val volverAConfigurar: @Composable() (RowScope.() -> Unit) = {
    Text("Volver a configurar la aplicación")
  }

  internal val reintentarEliminacion: @Composable() (RowScope.() -> Unit) = {
    Text("Reintentar eliminación")
  }

  /**
   * Nests its own Column inside the ColumnScope, so the full-width, 16 dp padded, horizontally
   * centered layout holds whatever alignment the caller's column uses.
   */
  internal val aliasBancario: @Composable() (ColumnScope.() -> Unit) = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    )
    {
      Text("Alias bancario", color = Color.LightGray)
      // The emphasized line is larger, bold and in a custom opaque color, unlike the light gray
      // lines around it.
      Text("BELSALIN", color = Color(0xFF55C8DF), fontSize = 24.sp, fontWeight =
          FontWeight.Bold)
      // Center alignment matters only if this text wraps; single lines rely on the Column's
      // horizontal centering.
      Text("Ana Gómez Ruiz", color = Color.White, textAlign = TextAlign.Center)
      Text("Banco Macro", color = Color.LightGray)
    }
  }

  /**
   * Label text only; the lambda itself performs no action.
   */
  internal val copiarAlias: @Composable() (RowScope.() -> Unit) = {
    Text("Copiar alias")
  }
}
