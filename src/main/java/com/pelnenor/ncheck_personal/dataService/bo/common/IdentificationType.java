/*
 * Kind of identification sample; only FaceFromImage is declared.
 */
package com.pelnenor.ncheck_personal.dataService.bo.common;

public enum IdentificationType {
    FaceFromImage
}
