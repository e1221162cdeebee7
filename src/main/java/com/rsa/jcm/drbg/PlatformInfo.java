/*
 * Builds a device fingerprint string from platform details: the Android variant reads
 * android.os.Build fields by reflection, and the default variant joins Java system properties.
 */
package com.rsa.jcm.drbg;

public abstract class PlatformInfo {
   abstract String getDeviceFingerprint();

   String getDefaultFingerprint() {
      // Properties are joined with no separator and a missing one adds nothing, so the result is
      // simply the concatenated values.
      StringBuffer buffer = new StringBuffer();
      buffer.append(System.getProperty("os.name", ""));
      buffer.append(System.getProperty("os.arch", ""));
      buffer.append(System.getProperty("java.vm.specification.vendor", ""));
      buffer.append(System.getProperty("java.specification.version", ""));
      buffer.append(System.getProperty("java.vm.name", ""));
      buffer.append(System.getProperty("java.runtime.name", ""));
      return buffer.toString();
   }

   public static class AndroidInfo extends PlatformInfo {
      @Override
      public String getDeviceFingerprint() {
         try {
            StringBuffer buffer = new StringBuffer();
            // Any failure, such as the Build class being absent outside Android, falls back to the
            // system-property fingerprint.
            Class buildClass = Class.forName("android.os.Build");
            buffer.append(buildClass.getDeclaredField("MODEL").get(null));
            buffer.append(buildClass.getDeclaredField("DEVICE").get(null));
            buffer.append(buildClass.getDeclaredField("MANUFACTURER").get(null));
            buffer.append(buildClass.getDeclaredField("ID").get(null));
            buffer.append(Class.forName("android.os.Build$VERSION").getDeclaredField("RELEASE").get(null));
            return buffer.toString();
         } catch (Exception e) {
            return this.getDefaultFingerprint();
         }
      }
   }

   public static class DefaultInfo extends PlatformInfo {
      @Override
      public String getDeviceFingerprint() {
         return this.getDefaultFingerprint();
      }
   }
}
