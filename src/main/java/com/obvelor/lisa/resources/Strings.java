package com.obvelor.lisa.resources;

import com.obvelor.util.StrUtil;

/**
 * LISA strings class.
 * @deprecated use com.obvelor.util.StrUtil instead
 */
@Deprecated
public class Strings extends StrUtil {}
