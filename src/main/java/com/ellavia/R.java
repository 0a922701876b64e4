package com.ellavia;

public final class R
{
   private R() {}
   
   public static final class string
   {
      private string() {}
      
      public static final int    app_name                            = 2131427371;
      public static final int    wbgcLink                            = 2131427496;
   }
}
