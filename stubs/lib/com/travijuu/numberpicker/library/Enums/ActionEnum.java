// Stand-in for the number-picker library (not served by a registry here): what changed the value.
package com.travijuu.numberpicker.library.Enums;

public enum ActionEnum {
    INCREMENT, DECREMENT
}
