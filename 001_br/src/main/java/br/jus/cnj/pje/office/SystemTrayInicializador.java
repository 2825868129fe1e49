package br.jus.cnj.pje.office;

import br.jus.cnj.pje.office.gui.NonSystemTrayPJeOffice;
import br.jus.cnj.pje.office.gui.SystemTrayPJeOffice;

import java.awt.SystemTray;

/**
 * Classe que implementa a inicialização do SystemTray em uma thread paralela, tentando 11 vezes e, se não for possível, abre
 * a interface sem a existencia do trayIcon.
 */
public class SystemTrayInicializador implements Runnable {

	private final PJeOffice pjeOffice;

	public SystemTrayInicializador(PJeOffice pjeOffice) {
		super();
		this.pjeOffice = pjeOffice;
	}

	@Override
	public void run() {
		int tentativa = 1;
		int tentativasParaSair = 10;

		//Tenta inicializar o SystemTray até 11 vezes, a cada 2 segundos, caso não seja possível cria a interface sem o systemTray
		while (true) {
			pjeOffice.getLogProgresso().printLog("{0}ª tentativa de iniciar SystemTray", tentativa);
			if (SystemTray.isSupported()) {
				pjeOffice.definirSystemTray(new SystemTrayPJeOffice(pjeOffice, pjeOffice.getLogProgresso()));
				pjeOffice.getLogProgresso().printLog("SystemTray iniciado!");
				break;
			} else {
				pjeOffice.getLogProgresso().printLog("SystemTray não suportado!");
				if (tentativa > tentativasParaSair) {
					pjeOffice.definirSystemTray(new NonSystemTrayPJeOffice(pjeOffice, pjeOffice.getLogProgresso()));
					pjeOffice.getLogProgresso().printLog("Aplicação do PJeOffice iniciada!");
					break;
				}
			}
			tentativa++;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				pjeOffice.getLogProgresso().printLog("Erro: {0}", e.getMessage());
			}
		}
	}
}
