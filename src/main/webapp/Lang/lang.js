// Texts of the launch page in English and Spanish.

var LANG_TEXTS = {
    en: {
        'grid.loadingOoo': 'Loading...',
        'msg.expired': 'License expired.',
        'msg.contact': 'Contact your Blackboard administrator.',
        'link_label': 'Please click the following link:',
        'link_new': 'EAC Visual Data'
    },
    es: {
        'grid.loadingOoo': 'Cargando...',
        'msg.expired': 'Licencia caducada.',
        'msg.contact': 'Póngase en contacto con su administrador de Blackboard.',
        'link_label': 'Haga clic en el siguiente enlace:',
        'link_new': 'Abrir EAC Visual Data'
    }
};

var language = 'en';

// 'en' or 'es'
function setLanguage(lang) {
    language = lang;
}

function Lang(key) {
    return LANG_TEXTS[language][key];
}
