// Receives the result of a runtime-permission request made on behalf of a web ad.
package app.shake;

public interface PermissionCallback {

    /**
     * grantResults lines up with permissions by index, as in Android's own callback.
     */
    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
