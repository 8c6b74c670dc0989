/*
 * Common Serializable base for the entity classes; it declares no members.
 */
package com.huawei.perrier.ota.spp.entity;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {}
