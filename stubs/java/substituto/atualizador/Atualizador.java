package substituto.atualizador;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Substituto do programa atualizador separado (pjeOfficeAtualizador.jar), que o AtualizacaoManager
 * inicia ao fim de uma atualização: copia a pasta da nova versão (segundo argumento) sobre a pasta
 * da aplicação (primeiro argumento).
 */
public class Atualizador {

	public static void main(String[] args) throws IOException {
		Path dirAplicacao = Paths.get(args[0]);
		Path dirNovaVersao = Paths.get(args[1]);
		int copiados = 0;
		try (Stream<Path> caminhos = Files.walk(dirNovaVersao)) {
			for (Path origem : (Iterable<Path>) caminhos::iterator) {
				Path destino = dirAplicacao.resolve(dirNovaVersao.relativize(origem).toString());
				if (Files.isDirectory(origem)) {
					Files.createDirectories(destino);
				} else {
					Files.copy(origem, destino, StandardCopyOption.REPLACE_EXISTING);
					copiados++;
				}
			}
		}
		System.out.println(copiados + " arquivo(s) da nova versão copiado(s) para " + dirAplicacao);
	}
}
