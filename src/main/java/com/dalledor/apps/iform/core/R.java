package com.dalledor.apps.iform.core;

public final class R {}
