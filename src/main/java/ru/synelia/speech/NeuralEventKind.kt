/*
 * The lifecycle stages of a neural speech synthesis event.
 */
package ru.synelia.speech

enum class NeuralEventKind { PREPARE, COMPUTE, READY, PLAY, TEMPO, FINISH, CANCEL }
