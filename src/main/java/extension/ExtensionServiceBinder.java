/*
 * Binds to an extension service inside this app's package and forwards messages to it through the
 * IExtensionService it receives. A listener given to setListener is registered only inside
 * onServiceConnected, so it must be set before the connection comes up; unbind clears that
 * registration, then releases the binding.
 */
package extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.util.Logger;

public class ExtensionServiceBinder {
  private Context context  = null;
  private boolean bound = false;
  private IExtensionService service = null;
  private IExtensionServiceListener listener = null;
  private boolean listenerSet = false;

  private ServiceConnection connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder serverBtn) {
      Logger.debug("ExtensionServiceBinder", "onServiceConnected");
      service = IExtensionService.Stub.asInterface(serverBtn);
      bound = true;
      // Register a listener that was set before the connection came up
      if (listener != null) {
        try {
          service.setExtensionListener(listener);
          // Set only after the remote call succeeds, so unbind clears a listener only when the
          // service accepted it.
          listenerSet = true;
        } catch (Exception ex) {
          Logger.warn("ExtensionServiceBinder", "IExtensionService.setExtensionListener failed", ex);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Logger.debug("ExtensionServiceBinder", "onServiceDisconnected");
      // With service null, a later sendMessage hits a NullPointerException, which its catch logs
      // as a warning.
      service = null;
      bound = false;
    }

  };

  public interface ExtensionCallback {
  }

  public ExtensionServiceBinder(Context ctx) {
    this.context = ctx;
  }

  public void bind() {
    Logger.debug("ExtensionServiceBinder", "bind pkgName: " + this.context.getPackageName());
    final Intent intent = new Intent("com.garrebex.voip.android.extension.IExtensionService");
    // setPackage limits binding to a service in this app; BIND_AUTO_CREATE creates that service if
    // it is not running.
    intent.setPackage(this.context.getPackageName());
    this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
  }


  /**
   * Any failure, including a RemoteException or a call made before the connection is up, is logged
   * and swallowed, so callers get no error signal.
   */
  public void sendMessage(int msgId, Bundle msg) {
    try {
      this.service.sendMessage(msgId, msg);
    } catch (Exception e) {
      Logger.warn("ExtensionServiceBinder", "IExtensionService.sendMessage failed", e);
    }
  }

  public void setListener(IExtensionServiceListener listener) {
    this.listener = listener;
  }

  public void unbind() {
    Logger.debug("ExtensionServiceBinder", "unbind");
    if (this.listenerSet) {
      try {
        service.setExtensionListener((IExtensionServiceListener) null);
        this.listenerSet = false;
      } catch (Exception ex) {
        Logger.warn("ExtensionServiceBinder", "IExtensionService.setExtensionListener failed.", ex);
      }
    }
    try {
      this.context.unbindService(this.connection);
    } catch (Exception localException) {
      Logger.warn("ExtensionServiceBinder", "Context.unbindService failed.", localException);
    }
    this.bound = false;
  }

}
