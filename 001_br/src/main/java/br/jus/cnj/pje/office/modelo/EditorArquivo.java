/*
 * Empty class with no fields or methods.
 */
package br.jus.cnj.pje.office.modelo;

public class EditorArquivo {
}
