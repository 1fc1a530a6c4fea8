/*
 * Two Compose sections: a list of legal links that open outside the app, and a support card that
 * copies a transfer alias to the clipboard. EnlacesLegalesRadar emits its title, buttons and error
 * text straight into the caller's layout. Its local abrirEnlace sets and clears one remembered
 * error flag, and each button passes a path that is joined onto a fixed base site. ColaborarRadar
 * keeps no state. It uses the composition's Context only for the clipboard service and a Toast.
 */
package com.belsalin.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EnlacesLegalesRadar() {
    // This Context is captured during composition and used later inside the click handlers.
    val contexto = LocalContext.current

    // remember keeps the flag across recompositions, but it resets when this composable leaves the
    // composition.
    var errorNavegador by remember { mutableStateOf(false) }

    // The base ends with a slash, which lets the relative paths below be appended directly.
    val sitioWeb = "https://sitio-oficial.example/radar-del-sur/"

    // Each path is appended to sitioWeb with no separator, so it must not begin with a slash. Any
    // exception from startActivity, such as no app handling ACTION_VIEW, sets the error flag
    // instead of crashing.
    fun abrirEnlace(ruta: String) {
        try {
            // For example, "terminos.html" yields the base plus "terminos.html", and the empty
            // path of the first entry opens the base page itself.
            val enlace = "$sitioWeb$ruta"

            contexto.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(enlace)
                )
            )

            // A successful open hides a message left over from an earlier failure.
            errorNavegador = false

        } catch (_: Exception) {
            errorNavegador = true
        }
    }

    Text(
        text = "INFORMACIÓN LEGAL",
        color = Color(0xFF55C8DF),
        fontWeight = FontWeight.Bold
    )

    // Each pair is a button label and its relative path. List order is the on-screen button order.
    val enlaces = listOf(
        "Página web oficial" to "",
        "Política de privacidad" to "privacidad.html",
        "Términos y condiciones" to "terminos.html",
        "Solicitud de eliminación de datos" to "eliminar-datos.html"
    )

    // Each Pair is destructured into label and path. The buttons have no keys, so Compose tells
    // them apart only by position.
    enlaces.forEach { (etiqueta, ruta) ->
        OutlinedButton(
            onClick = {
                abrirEnlace(ruta)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The arrow marks that the link leaves the app.
            Text("$etiqueta ↗")
        }
    }

    // The message stays visible until a later link opens successfully.
    if (errorNavegador) {
        Text(
            text = "No se pudo abrir el navegador.",
            color = Color.LightGray
        )
    }
}

/**
 * Stateless. Every render draws the same content, and the only side effects happen inside the copy
 * button's click handler.
 */
@Composable
fun ColaborarRadar() {

    val contexto = LocalContext.current

    // An outer card holds the message, and a nested darker card inside it shows the alias.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF122437),
            contentColor = Color.White
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "💙 AYUDANOS A SEGUIR CRECIENDO",
                color = Color(0xFF55C8DF),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Radar del Sur es un proyecto independiente y gratuito. Tu aporte voluntario nos ayuda a seguir mejorando la aplicación e incorporar nuevas herramientas meteorológicas para toda la comunidad.",
                color = Color.White,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF091522),
                    contentColor = Color.White
                )
            ) {
                // The alias shown here must match the text the button copies to the clipboard.
                Text(
                    text = "BELSALIN",
                    modifier = Modifier.padding(14.dp),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(12.dp))

            // getSystemService is cast to ClipboardManager. The clip label "Alias bancario"
            // describes the clip, while the second argument is the text actually pasted.
            Button(
                onClick = {
                    val clipboard =
                        contexto.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager

                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(
                            "Alias bancario",
                            "BELSALIN"
                        )
                    )

                    Toast.makeText(
                        contexto,
                        "Alias copiado",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The button copies the alias but starts no transfer itself.
                Text("COPIAR ALIAS PARA TRANSFERIR")
            }

            Text(
                text = "Colaborá con el importe que quieras.",
                color = Color.LightGray,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "¡Gracias por ser parte de Radar del Sur!",
                color = Color(0xFF55C8DF),
                textAlign = TextAlign.Center
            )
        }
    }
}
