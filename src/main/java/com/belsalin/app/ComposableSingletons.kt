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
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * RowScope receivers match slots laid out as a row; each lambda captures nothing, so this one
   * stored instance is reused instead of being rebuilt on every recomposition.
   */
  internal val `lambda$-1529910532`: @Composable() (RowScope.() -> Unit) = {
    Text("Actualizar clima")
  }

  internal val `lambda$-716463023`: @Composable() (RowScope.() -> Unit) = {
    Text("Consultar avisos meteorológicos")
  }

  /**
   * These plain lambdas fit slots that provide no receiver scope.
   */
  internal val `lambda$-177596272`: @Composable() (() -> Unit) = {
    Text("Buscar localidad")
  }

  internal val `lambda$-2041813103`: @Composable() (() -> Unit) = {
    Text("Ej: General Cabrera")
  }

  internal val `lambda$-2077861819`: @Composable() (RowScope.() -> Unit) = {
    Text("Configurar ubicación en segundo plano")
  }

  internal val `lambda$-621807110`: @Composable() (RowScope.() -> Unit) = {
    Text("🔔 PROBAR ALARMA SONORA")
  }

  internal val `lambda$1091728751`: @Composable() (RowScope.() -> Unit) = {
    Text("Alertas oficiales del SMN ↗")
  }

  internal val `lambda$-2117139105`: @Composable() (RowScope.() -> Unit) = {
    Text("Eliminar mis datos")
  }

  internal val `lambda$-2067939908`: @Composable() (() -> Unit) = {
    Text("¿Eliminar tus datos?")
  }

  internal val `lambda$1934641563`: @Composable() (() -> Unit) = {
    Text("Se detendrá el registro automático y se eliminarán tus datos de usuario y monitoreo. Necesitás conexión a Internet.")
  }

  internal val `lambda$-1498749149`: @Composable() (RowScope.() -> Unit) = {
    Text("Eliminar")
  }

  internal val `lambda$-2083520799`: @Composable() (RowScope.() -> Unit) = {
    Text("Cancelar")
  }

  internal val `lambda$744887712`: @Composable() (RowScope.() -> Unit) = {
    Text("Volver a configurar la aplicación")
  }

  internal val `lambda$225889920`: @Composable() (RowScope.() -> Unit) = {
    Text("Reintentar eliminación")
  }

  /**
   * ColumnScope receiver places this in a column-based slot; the inner Column spans the full width
   * and centers each line horizontally.
   */
  internal val `lambda$-11648862`: @Composable() (ColumnScope.() -> Unit) = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    )
    {
      Text("Alias bancario", color = Color.LightGray)
      // Color takes this as a packed ARGB Long, since the value is above Int.MAX_VALUE.
      Text("BELSALIN", color = Color(4283812063), fontSize = 24.sp, fontWeight =
          FontWeight.Bold)
      // Centered so that a wrapped line stays aligned with the centered lines around it.
      Text("Ana Gómez Ruiz", color = Color.White, textAlign = TextAlign.Center)
      Text("Banco Macro", color = Color.LightGray)
    }
  }

  internal val `lambda$349610400`: @Composable() (RowScope.() -> Unit) = {
    Text("Copiar alias")
  }
}
