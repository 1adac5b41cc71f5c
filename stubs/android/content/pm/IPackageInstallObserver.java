/*
 * Stand-in for the platform's hidden android.content.pm.IPackageInstallObserver, which SDK 35 no
 * longer has. It declares only the callback that APKInstaller's PackageInstallObserver implements;
 * nothing here talks to the package manager.
 */
package android.content.pm;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Unlike the platform's AIDL-generated interface, this stub has no nested Stub binder class.
 */
public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
