package com.obvelor.util;

import java.io.Serializable;

/**
 * A store for values that outlive one editor, such as user preferences.
 */
public interface ISessionState
{
   Serializable getObjectFromState(String key);

   void putObjectInState(String key, Serializable value);
}
