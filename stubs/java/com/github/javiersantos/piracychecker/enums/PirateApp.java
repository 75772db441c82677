// Stand-in for the licence-check library's com.github.javiersantos.piracychecker.enums.PirateApp: an installed app that made a check refuse (none is ever found here, so it is passed as null).
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {
}
