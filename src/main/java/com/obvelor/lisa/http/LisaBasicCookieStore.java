/*
 * Cookie store that keeps a side list of cookies found expired, so callers can see which cookies
 * were dropped. Expired cookies are recorded when they are added and when clearExpired runs,
 * before the parent store handles them. The list grows until resetExpiredCookies empties it. Every
 * method here locks the store instance.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class LisaBasicCookieStore extends BasicCookieStore {
   private static final long serialVersionUID = 7447702904851001147L;
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
   private static final Log log = LogFactory.getLog(LisaBasicCookieStore.class.getName());
   /**
    * Not deduplicated, and only emptied by resetExpiredCookies.
    */
   private List<Cookie> expiredCookies = new ArrayList<>();

   @Override
   public synchronized boolean clearExpired(Date date) {
      // Recorded before super.clearExpired removes them, since afterwards getCookies no longer
      // returns them.
      for (Cookie cookie : this.getCookies()) {
         if (cookie.isExpired(date)) {
            this.expiredCookies.add(cookie);
         }
      }

      return super.clearExpired(date);
   }

   @Override
   public synchronized void addCookie(Cookie cookie) {
      // Expiry is checked against the current time when the cookie is added.
      if (cookie.isExpired(new Date())) {
         this.expiredCookies.add(cookie);
      }

      super.addCookie(cookie);
   }

   public synchronized List<Cookie> getExpiredCookies() {
      // A copy, so callers can iterate it while other threads add to the store.
      return new ArrayList<>(this.expiredCookies);
   }

   public synchronized void resetExpiredCookies() {
      this.expiredCookies.clear();
   }
}
