// Stand-in for the fused location provider (com.google.android.gms.location), which needs Google
// Play services: the current location comes from Android's LocationManager. A last known fix no
// older than the request's maximum age is taken at once, from the GPS first for high accuracy and
// from the network first otherwise; else the first new fix of that provider, or null once the
// request's duration has passed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.List;

public final class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context; }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> proveedores = request.priority == Priority.PRIORITY_HIGH_ACCURACY
                ? List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : List.of(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        for (String proveedor : proveedores) {
            Location ultima = manager.getLastKnownLocation(proveedor);
            if (ultima != null && System.currentTimeMillis() - ultima.getTime() <= request.maxUpdateAgeMillis) {
                TaskCompletionSource<Location> lista = new TaskCompletionSource<>();
                lista.setResult(ultima);
                return lista.getTask();
            }
        }
        TaskCompletionSource<Location> resultado = new TaskCompletionSource<>();
        CancellationSignal cancelacion = new CancellationSignal();
        if (token != null) token.onCanceledRequested(() -> {
            cancelacion.cancel();
            resultado.trySetResult(null);
        });
        String proveedor = proveedores.stream().filter(manager::isProviderEnabled).findFirst().orElse(null);
        if (proveedor == null) {
            resultado.trySetResult(null);
            return resultado.getTask();
        }
        Handler principal = new Handler(Looper.getMainLooper());
        manager.getCurrentLocation(proveedor, cancelacion, principal::post, resultado::trySetResult);
        if (request.durationMillis < Long.MAX_VALUE) {
            principal.postDelayed(() -> {
                cancelacion.cancel();
                resultado.trySetResult(null);
            }, request.durationMillis);
        }
        return resultado.getTask();
    }
}
