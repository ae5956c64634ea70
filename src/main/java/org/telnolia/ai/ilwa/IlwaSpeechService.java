package org.telnolia.ai.ilwa;

/** Checks the text that Ilwa reads aloud. */
final class IlwaSpeechService {
  private IlwaSpeechService() {}

  /** Refuses a missing or blank text before any synthesis starts. */
  static void validateText(String text) {
    if (text == null || text.isBlank()) {
      throw new IllegalArgumentException("Indica el texto que Ilwa debe leer.");
    }
  }
}
