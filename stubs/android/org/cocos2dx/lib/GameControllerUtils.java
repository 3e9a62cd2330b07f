// Plain stand-in for the cocos2dx engine's org.cocos2dx.lib.GameControllerUtils (engine code, not
// served), with the one member the app calls: readJsonFile returns the file's text, or null when
// the file can't be read.
package org.cocos2dx.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameControllerUtils {

    public static String readJsonFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
